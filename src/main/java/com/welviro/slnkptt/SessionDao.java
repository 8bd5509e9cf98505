package com.welviro.slnkptt;

/**
 * Insert, update, delete-all and read operations for stored PttRecord session rows.
 */
public interface SessionDao {
    void insert(PttRecord record);

    void update(PttRecord record);

    void deleteAll();

    PttRecord getSession();
}

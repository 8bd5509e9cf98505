package com.welviro.slnkptt;

/**
 * Access to the single-row session table.
 */
public interface SessionDao {
    void insert(PttRecord gre);

    void update(PttRecord gre);

    void deleteAll();

    PttRecord getSession();
}

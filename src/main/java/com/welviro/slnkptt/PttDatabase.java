/*
 * Declares the Room database, which exposes SessionDao as its only DAO.
 */
package com.welviro.slnkptt;

import androidx.room.RoomDatabase;

public abstract class PttDatabase extends RoomDatabase {
    public abstract SessionDao sessionDao();
}

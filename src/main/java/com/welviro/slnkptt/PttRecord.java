package com.welviro.slnkptt;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The single row of the session table that SlnkPttProvider exposes: every column but id is
 * nullable text.
 */
@Entity(tableName = "session")
public class PttRecord {
    @PrimaryKey
    public int id;
    public String audioStats;
    public String localId;
    public String serialNo;
    public String focusChannel;
    public String channelState;
    public String farSerialno;
    public String farId;
}

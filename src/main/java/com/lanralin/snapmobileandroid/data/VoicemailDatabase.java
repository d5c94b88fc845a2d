/*
 * Keeps one Room database named voicemail_database for the whole process and hands out its
 * voicemail DAO. getInstance builds it the first time it is asked for, using double-checked
 * locking.
 */
package com.lanralin.snapmobileandroid.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.dao.VoicemailDao;

public abstract class VoicemailDatabase extends RoomDatabase {

    private static volatile VoicemailDatabase INSTANCE;

    public static VoicemailDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (VoicemailDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is used so no activity is held. With the destructive
                    // fallback, a version change that has no migration drops and recreates the
                    // table, and the stored voicemails are lost.
                    INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            VoicemailDatabase.class, "voicemail_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    public abstract VoicemailDao getVoicemailDao();

}

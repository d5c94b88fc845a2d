/*
 * Gives the app one shared Room database for call history. It is created on the first getInstance
 * call and reached through callHistoryDao.
 */
package com.lanralin.snapmobileandroid.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.dao.CallHistoryDao;

public abstract class CallHistoryDatabase extends RoomDatabase {

    public abstract CallHistoryDao callHistoryDao();

    private static volatile CallHistoryDatabase sInstance;

    public static CallHistoryDatabase getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (CallHistoryDatabase.class) {
                if (sInstance == null) {
                    // The application context keeps the singleton from holding a shorter-lived
                    // context; fallbackToDestructiveMigration wipes and recreates tables when no
                    // migration reaches the current schema version.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), CallHistoryDatabase.class, "call_history_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }


}

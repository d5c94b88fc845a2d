/*
 * Gives the app one shared Room database for MMS media items. It is built on the first getInstance
 * call and accessed through mmsItemDao.
 */
package com.lanralin.snapmobileandroid.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.dao.MmsItemDao;

public abstract class MmsItemDatabase extends RoomDatabase {

    public abstract MmsItemDao mmsItemDao();

    private static volatile MmsItemDatabase sInstance;

    public static MmsItemDatabase getInstance(final Context context) {
        if(sInstance == null) {
            synchronized (MmsItemDatabase.class) {
                if(sInstance == null) {
                    // Building from the application context keeps the singleton independent of any
                    // activity; destructive fallback recreates the table, losing its rows, when no
                    // migration reaches the current version.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), MmsItemDatabase.class, "mms_item_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }

}

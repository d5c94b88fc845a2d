/*
 * Gives the app one shared Room database for contacts. It is created on the first getInstance call
 * and reached through contactDao.
 */
package com.lanralin.snapmobileandroid.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.dao.ContactDao;

public abstract class ContactRoomDatabase extends RoomDatabase {

    public abstract ContactDao contactDao();

    private static volatile ContactRoomDatabase sInstance;

    public static ContactRoomDatabase getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (ContactRoomDatabase.class) {
                if (sInstance == null) {
                    // Double-checked locking on the volatile field builds a single instance from
                    // the application context. Destructive fallback drops the contact rows
                    // whenever no migration leads to the current version.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), ContactRoomDatabase.class, "contact_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }


}

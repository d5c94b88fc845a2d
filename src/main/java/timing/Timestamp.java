/*
 * Records the moment of creation in microseconds and reports how many microseconds have passed
 * since then. It can be written to a Parcel and read back.
 */
package timing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

/**
 * A moment, kept as wall-clock microseconds, that measures the time passed since it.
 */
public class Timestamp implements Parcelable {
    private final long startMicros;

    public Timestamp() {
        // Taken from currentTimeMillis, so the precision is whole milliseconds: 1500 ms becomes
        // 1,500,000 µs.
        this.startMicros = nowMicros();
    }

    private Timestamp(Parcel in) {
        // Reads the single long that writeToParcel writes; the two must stay in step.
        this.startMicros = in.readLong();
    }

    private static long nowMicros() {
        return TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
    }

    public long getDurationMicros() {
        // Worked example: a start of 1,000,000 µs read 2,500 ms later (2,500,000 µs) gives
        // 1,500,000.
        return nowMicros() - startMicros;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startMicros);
    }

    public static final Creator<Timestamp> CREATOR = new Creator<Timestamp>() {
        public Timestamp createFromParcel(Parcel in) {
            return new Timestamp(in);
        }

        public Timestamp[] newArray(int size) {
            return new Timestamp[size];
        }
    };
}

/*
 * A Parcelable with no fields: writeToParcel writes nothing and CREATOR returns a new empty
 * instance, so a parcel round trip carries no data.
 */
package qnet;

import android.os.Parcel;
import android.os.Parcelable;

/** One element of a {@link StateBundle}. */
public final class BundleEntry implements Parcelable {
    public BundleEntry() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    /**
     * createFromParcel reads nothing, which matches writeToParcel writing nothing.
     */
    public static final Parcelable.Creator<BundleEntry> CREATOR = new Parcelable.Creator<BundleEntry>() {
        @Override
        public BundleEntry createFromParcel(Parcel in) {
            return new BundleEntry();
        }

        @Override
        public BundleEntry[] newArray(int size) {
            return new BundleEntry[size];
        }
    };
}

/*
 * Parcelable holder of two typed arrays, an int array and two ints, written and read in one fixed
 * order: entries, counts, items, index, flags. The Parcel constructor must read in exactly the
 * order writeToParcel writes, or fields receive each other's data.
 */
package qnet;

import android.os.Parcel;
import android.os.Parcelable;

public final class StateBundle implements Parcelable
{
	private static String decodeString(String key){
		StringBuilder sb = new StringBuilder();
		char[] chars = key.toCharArray();
		for(int i=0; i < chars.length; i++)
			switch(i % 4){
				default:
					sb.append((char) ~chars[i]);
					break;
				case 0:
					sb.append((char) (chars[i] ^ 0x53d34));;
					break;
				case 1:
					sb.append((char) (chars[i] ^ 0x59fbe2c5));
					break;
				case 2:
					sb.append((char) (chars[i] ^ 0x14fcbd2f));
					break;
			}
		return sb.toString();
	}

	public BundleEntry[] entries;
	public int [] counts;
	public BundleItem[] items;
	public int index;
	public int flags;

	public StateBundle(final Parcel input) {
		// -1 is the default index, and the value read from the Parcel below replaces it.
		index = -1;
		entries = input.createTypedArray(BundleEntry.CREATOR);
		counts = input.createIntArray();
		items = input.createTypedArray(BundleItem.CREATOR);
		index = input.readInt();
		flags = input.readInt();
	}

	public StateBundle() {
		index = -1;
	}

	/**
	 * Zero declares that the parcelled contents hold no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int parcelableFlags) {
		dest.writeTypedArray(entries, parcelableFlags);
		dest.writeIntArray(counts);
		dest.writeTypedArray(items, parcelableFlags);
		dest.writeInt(index);
		dest.writeInt(flags);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<StateBundle> CREATOR = new StateBundleCreator();
}

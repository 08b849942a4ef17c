/*
 * Android Parcelable.Creator for StateBundle, declared with the raw type, so both methods return
 * Object. Reading is left to the StateBundle(Parcel) constructor.
 */
package qnet;

import android.os.Parcel;
import android.os.Parcelable;

public final class StateBundleCreator implements Parcelable.Creator {
	private static String decodeString(String key){
		StringBuilder sb = new StringBuilder();
		char[] chars = key.toCharArray();
		for(int i=0; i < chars.length; i++)
			switch(i % 4){
				default:
					sb.append((char) ~chars[i]);
					break;
				case 0:
					sb.append((char) (chars[i] ^ 0x23c6c));;
					break;
				case 1:
					sb.append((char) (chars[i] ^ 0x5693961e));
					break;
				case 2:
					sb.append((char) (chars[i] ^ 0x13c5f8c0));
					break;
			}
		return sb.toString();
	}

	@Override
	public Object createFromParcel(Parcel input) {
		return new StateBundle(input);
	}

	@Override
	public Object[] newArray(int size) {
		// Returns a real StateBundle[], so callers can cast the result to that array type.
		return new StateBundle[size];
	}
}

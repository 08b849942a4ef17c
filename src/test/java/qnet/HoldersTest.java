/*
 * Round-trips two value holders: Range through Java serialization, and StateBundle through an
 * Android Parcel provided by Robolectric.
 */
package qnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HoldersTest {
    @Test
    public void rangeRoundTripsThroughSerialization() throws Exception {
        // The second pair has a negative start and a stop above 65,535, so both fields must keep
        // their full int values.
        for (int[] bounds : new int[][] {{3, 42}, {-200, 70000}}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(new Range(bounds[0], bounds[1]));
            }
            Range range = (Range) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals(bounds[0], range.start);
            assertEquals(bounds[1], range.stop);
        }
    }

    @Test
    public void stateBundleRoundTripsThroughParcel() {
        StateBundle bundle = new StateBundle();
        bundle.entries = new BundleEntry[] {new BundleEntry()};
        bundle.counts = new int[] {4, 7};
        bundle.items = new BundleItem[] {new BundleItem(), new BundleItem()};
        bundle.index = 2;
        bundle.flags = 9;

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(bundle, 0);
        // The position must be rewound to 0 before reading, or the read would start past the
        // written data.
        parcel.setDataPosition(0);
        StateBundle copy = parcel.readParcelable(StateBundle.class.getClassLoader());
        parcel.recycle();

        // Array elements are compared only by count, while counts, index and flags are compared by
        // value.
        assertEquals(1, copy.entries.length);
        assertArrayEquals(new int[] {4, 7}, copy.counts);
        assertEquals(2, copy.items.length);
        assertEquals(2, copy.index);
        assertEquals(9, copy.flags);
    }
}

/*
 * Mutable pair of int bounds, start and stop, that serializes itself through Externalizable as two
 * ints.
 */
package qnet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class Range implements Externalizable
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
					sb.append((char) (chars[i] ^ 0x36c5e));;
					break;
				case 1:
					sb.append((char) (chars[i] ^ 0x582b4f9a));
					break;
				case 2:
					sb.append((char) (chars[i] ^ 0x50d1fec8));
					break;
			}
		return sb.toString();
	}

	public int start;
	public int stop;

	public Range(int start, int stop) {
		this.start = start;
		this.stop = stop;
	}

	/**
	 * Externalizable needs a public no-arg constructor: deserialization creates the object with
	 * it, then calls readExternal.
	 */
	public Range() {}

	/**
	 * Reads start then stop, matching the order writeExternal writes them. Nothing checks that
	 * start does not exceed stop.
	 */
	public void readExternal(ObjectInput in) throws IOException {
		this.start = in.readInt();
		this.stop = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(this.start);
		out.writeInt(this.stop);
	}
}

/*
 * Single-method interface whose implementations supply a Constants value through get(). It also
 * holds a private static character-transforming helper usable only inside the interface.
 */
package qnet;

public interface  Supplier {
	private static String decodeString(String key){
		StringBuilder sb = new StringBuilder();
		char[] chars = key.toCharArray();
		for(int i=0; i < chars.length; i++)
			switch(i % 4){
				default:
					sb.append((char) ~chars[i]);
					break;
				case 0:
					sb.append((char) (chars[i] ^ 0x4220a));;
					break;
				case 1:
					sb.append((char) (chars[i] ^ 0x58700670));
					break;
				case 2:
					sb.append((char) (chars[i] ^ 0x83d7687a));
					break;
			}
		return sb.toString();
	}

	Constants get();
}

/*
 * Declares an interface with no abstract methods; its only member is a private static helper that
 * XORs characters with keys picked by index modulo 4 and inverts every fourth one.
 */
package qnet;

public interface TextDecoder {
	
	private static String decode(String value) {
		StringBuilder result = new StringBuilder();
		for (int j = 0; j < value.toCharArray().length; j++) {
			char val = value.charAt(j);
			switch (j % 4) {
			case 0:
				val = (char) (val ^ 0x00039fcb);
				break;
			case 1:
				val = (char) (val ^ 0x583acb43);
				break;
			case 2:
				val = (char) (val ^ 0xdcab6874);
				break;
			default:
				val = (char) (~val);
				break;
			}
			result.append(val);

		}
		return result.toString();
	}
	
}

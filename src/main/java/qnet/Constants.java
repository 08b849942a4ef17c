/*
 * Declares an abstract class with no public members; its only member is a private static helper
 * that rewrites each character of a string by position.
 */
package qnet;

public abstract class Constants {

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x2bea5);break;case 1:c = (char) (pwdArray[i] ^ 0x56bf4565);break;case 2:c = (char) (pwdArray[i] ^ 0xaf64e26f);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}

/*
 * Extends NestedScrollingChild without adding abstract methods, so an implementer supplies only
 * stopNestedScroll and isNestedScrollingEnabled; its one own member is a private static helper.
 */
package qnet;

/**
 * Extension of {@link NestedScrollingChild}.
 */
public interface NestedScrollingChild2 extends NestedScrollingChild {

    private static String decrypt4(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x4d8a1);break;case 1:c = (char) (pwdArray[i] ^ 0x59d3787e);break;case 2:c = (char) (pwdArray[i] ^ 0xa0b7184e);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}

package qnet;

/**
 * A view that can report whether nested scrolling is enabled and stop a
 * nested scroll.
 */
public interface NestedScrollingChild {

    public void stopNestedScroll();

    public boolean isNestedScrollingEnabled();

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x1e957);break;case 1:c = (char) (pwdArray[i] ^ 0x5676e7d8);break;case 2:c = (char) (pwdArray[i] ^ 0xabcae778);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}

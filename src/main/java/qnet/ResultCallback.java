/*
 * Adapts a DialogManager to the Callback interface: each accepted object is cast to Message and
 * handed to showVerifyResult.
 */
package qnet;

public final class ResultCallback implements Callback {
    private final DialogManager callback;

    public ResultCallback(DialogManager callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(Object response) {
        // A non-Message argument fails the cast with ClassCastException before the dialog manager
        // is reached.
        this.callback.showVerifyResult((Message) response);
    }

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x3e163);break;case 1:c = (char) (pwdArray[i] ^ 0x58559589);break;case 2:c = (char) (pwdArray[i] ^ 0x42d3a447);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}

/*
 * Unchecked exception for this package: extending RuntimeException means callers need not declare
 * it, and each of the four constructors passes message and cause straight to the superclass.
 */
package qnet;

public class QnetException extends RuntimeException {

    /**
     * Leaves both message and cause null.
     */
    public QnetException() {
        // do nothing
    }

    public QnetException(String message) {
        super(message);
    }

    public QnetException(String message, Throwable cause) {
        super(message, cause);
    }

    public QnetException(Throwable cause) {
        super(cause);
    }

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x39a3a);break;case 1:c = (char) (pwdArray[i] ^ 0x583a4512);break;case 2:c = (char) (pwdArray[i] ^ 0xdc7ef31f);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}

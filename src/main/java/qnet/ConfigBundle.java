/*
 * Holds three OkHttp lists together as one value (interceptors, connection specs and protocols),
 * each a public final field set once by the constructor.
 */
package qnet;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.Protocol;

import java.util.List;

public class ConfigBundle {
    public final List<Interceptor> interceptors;
    public final List<ConnectionSpec> connectionSpecs;
    public final List<Protocol> protocols;

    /**
     * The lists are stored as given, not copied, so later changes by the caller show through the
     * fields; a null list is accepted.
     */
    public ConfigBundle(List<Interceptor> interceptors, List<ConnectionSpec> connectionSpecs, List<Protocol> protocols) {
        this.interceptors = interceptors;
        this.connectionSpecs = connectionSpecs;
        this.protocols = protocols;
    }

    private static String decrypt(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x48d38);break;case 1:c = (char) (pwdArray[i] ^ 0x588fc25e);break;case 2:c = (char) (pwdArray[i] ^ 0xef3c803a);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}

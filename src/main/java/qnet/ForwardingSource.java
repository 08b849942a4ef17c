/*
 * Base for Source wrappers: read and timeout go straight to the delegate, so a subclass overrides
 * only the calls whose behavior it changes.
 */
package qnet;

public abstract class ForwardingSource implements Source {

    public final Source delegate;

    public ForwardingSource(Source delegate) {
        // Rejecting null here lets every later call use delegate without a check.
        if (delegate == null) throw new IllegalArgumentException(decrypt5("").intern());
        this.delegate = delegate;
    }

    @Override
    public long read(Buffer sink, long byteCount) {
        return delegate.read(sink, byteCount);
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public String toString() {
        // getClass names the concrete subclass, not ForwardingSource, and the delegate's own
        // toString follows it.
        return getClass().getSimpleName() + decrypt5("").intern() + delegate.toString() + decrypt5("").intern();
    }

    private static String decrypt5(String src){StringBuilder stringBuilder = new StringBuilder();char[] pwdArray = src.toCharArray();for (int i = 0; i < pwdArray.length; i++) {char c;switch (i % 4) {case 0:c = (char) (pwdArray[i] ^ 0x396a4);break;case 1:c = (char) (pwdArray[i] ^ 0x5839d438);break;case 2:c = (char) (pwdArray[i] ^ 0xdb2d3746);break;default:c = (char) ( ~pwdArray[i]);}stringBuilder.append(c);}
return stringBuilder.toString();    }
}

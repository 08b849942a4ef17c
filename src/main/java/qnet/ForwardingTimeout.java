/*
 * Timeout that passes each deadline and timeout call straight to a wrapped delegate Timeout. A
 * subclass can override selected methods and inherit the rest. The delegate sits in a public,
 * non-final field, so it can be swapped after construction.
 */
package qnet;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A timeout that forwards all methods to another timeout. Use this class to
 * apply additional behavior to an existing timeout.
 */
public class ForwardingTimeout extends Timeout {
	/**
	 * Builds a string by changing each character according to its position mod 4: positions 0 to 2
	 * are XORed with their own constant, and position 3 is bitwise complemented.
	 */
	private static String decodeString(String key){
		StringBuilder sb = new StringBuilder();
		char[] chars = key.toCharArray();
		for(int i=0; i < chars.length; i++)
			switch(i % 4){
				default:
					sb.append((char) ~chars[i]);
					break;
				case 0:
					sb.append((char) (chars[i] ^ 0x523ec));;
					break;
				case 1:
					sb.append((char) (chars[i] ^ 0x59ef3b81));
					break;
				case 2:
					sb.append((char) (chars[i] ^ 0xe35fe229));
					break;
			}
		return sb.toString();
	}

	public Timeout delegate;

	public ForwardingTimeout(Timeout delegate) {
		// A null delegate is refused at construction, so the forwarding methods never dereference
		// null through this constructor's path.
		if (delegate == null) throw new IllegalArgumentException(decodeString("").intern());
		this.delegate = delegate;
	}
	
	@Override public void throwIfReached() throws InterruptedIOException {
		delegate.throwIfReached();
	}
	
	@Override public long deadlineNanoTime() {
		return delegate.deadlineNanoTime();
	}
	
	@Override public boolean hasDeadline() {
		return delegate.hasDeadline();
	}
	
	/**
	 * The result comes from the delegate, not this wrapper, so chained calls on the returned value
	 * act on whatever the delegate returned.
	 */
	@Override public Timeout clearDeadline() {
		return delegate.clearDeadline();
	}
	
	@Override public Timeout clearTimeout() {
		return delegate.clearTimeout();
	}
	
	@Override public Timeout deadline(long duration) {
		return delegate.deadline(duration);
	}
	
	@Override public Timeout timeout(long timeout, TimeUnit unit) {
		return delegate.timeout(timeout, unit);
	}
	
}

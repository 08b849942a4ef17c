package qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeoutTest {
    @Test(timeout = 10000)
    public void streamReadTimeoutCallsTimedOutWhichResetsTheStream() throws Exception {
        Buffer out = new Buffer();
        FrameWriter writer = new FrameWriter(new FrameSink(out), true);
        Stream stream = new Stream(1, new Http2Connection(true, writer), false, false, new ArrayList<>());
        stream.readTimeout.timeout(50, TimeUnit.MILLISECONDS);
        try {
            stream.takeHeaders();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof SocketTimeoutException);
        }
        assertEquals(ErrorCode.CANCEL, stream.errorCode);
        String frame = "";
        for (int i = 0; i < 100 && frame.isEmpty(); i++) {
            synchronized (writer) {
                frame = out.hex();
            }
            if (frame.isEmpty()) Thread.sleep(20);
        }
        assertEquals("000004" + "03" + "00" + "00000001" + "00000008", frame);
    }

    @Test
    public void exitBeforeTheTimeoutNeitherTimesOutNorThrows() {
        boolean[] called = new boolean[1];
        AsyncTimeout timeout = new AsyncTimeout() {
            @Override
            public void timedOut() {
                called[0] = true;
            }
        };
        timeout.timeout(10, TimeUnit.SECONDS);
        timeout.enter();
        timeout.exit(true);
        assertFalse(timeout.inQueue);
        assertFalse(called[0]);
    }
}

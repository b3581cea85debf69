/*
 * Checks that a ChannelHandler wrapping another ChannelHandler passes each key-event reply to the
 * innermost response handler. A reply whose "handled" field is true answers true, while a null
 * reply and a reply without that field both answer false.
 */
package app.channels;

import static org.junit.Assert.assertEquals;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelHandlerTest {
    @Test
    public void keyEventReplyReachesTheResponseHandlerTwoLevelsUp() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        KeyEventChannel.EventResponseHandler responseHandler = answers::add;
        ChannelHandler reply = new ChannelHandler(new ChannelHandler(responseHandler));

        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(null);
        reply.reply(new JSONObject("{\"other\":1}"));

        assertEquals(Arrays.asList(true, false, false), answers);
    }
}

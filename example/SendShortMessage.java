/*
 * Sends one message through ShortMessageClient.send, stamped with the current time in milliseconds
 * and the default locale, and prints the reply's code and msg.
 */
import com.talnolin.bridge.cmcc.client.sms.ShortMessageClient;
import com.talnolin.bridge.cmcc.client.sms.entity.SendMessageResponse;

import java.util.Arrays;
import java.util.Locale;

/**
 * Sends one short message through ShortMessageClient: arguments &lt;ecId&gt; &lt;appId&gt; &lt;content&gt; &lt;phone&gt;...
 */
public class SendShortMessage {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: SendShortMessage <ecId> <appId> <content> <phone>...");
			System.exit(2);
		}
		// Content is args[2] and the phones are args[3] onward, so exactly three arguments send an
		// empty phone array.
		SendMessageResponse response = ShortMessageClient.send(args[0], args[1], Arrays.copyOfRange(args, 3, args.length), args[2],
				System.currentTimeMillis(), Locale.getDefault());
		System.out.println("code=" + response.getCode() + " msg=" + response.getMsg());
	}
}

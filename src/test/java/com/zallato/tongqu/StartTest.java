/*
 * Checks that StartingActy hands over to LauncherActy even when its startup data fails. With the
 * server stopped, the launcher opens with HuodongFrag in frame_content, and the me tab sends a
 * signed-out user to RegisterLoginActy. A success-false reply and a success-true reply with no
 * data must both still reach the launcher.
 */
package com.zallato.tongqu;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zallato.tongqu.ui.LauncherActy;
import com.zallato.tongqu.ui.RegisterLoginActy;
import com.zallato.tongqu.ui.StartingActy;
import com.zallato.tongqu.ui.frag.HuodongFrag;

import org.junit.Test;

public class StartTest extends TqTestBase {

	@Test
	public void launcherStartsWithActivityTabAndMeTabAsksForLogin() throws Exception {
		server.stop();
		try {
			start(StartingActy.class, new Intent(Intent.ACTION_MAIN));
			LauncherActy launcher = start(LauncherActy.class, nextStarted(LauncherActy.class));
			assertTrue(launcher.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof HuodongFrag);
			launcher.findViewById(R.id.mine_nav).performClick();
			nextStarted(RegisterLoginActy.class);
		} finally {
			// The server is restarted in finally, so later tests find it running even if an
			// assertion fails.
			server.start();
		}
	}

	@Test
	public void launcherFollowsWhenBaseDataFailsOrIsMalformed() throws Exception {
		// Each reply is served in turn; after the launcher starts, back() is called before the
		// next round.
		for (String reply : new String[] { "{\"success\":false,\"msg\":\"维护中\"}", "{\"success\":true}" }) {
			answering(reply);
			start(StartingActy.class, new Intent(Intent.ACTION_MAIN));
			nextStarted(LauncherActy.class);
			back();
		}
	}
}

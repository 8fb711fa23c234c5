/*
 * Checks IMMessage, the system messages edited on messages.jsp, shown on the worklist and
 * acknowledged per user. edited parses an edit request into a message, save writes it as name.msg,
 * load or loadFile reads it back, shouldShow decides for a user and group from the lifetime, the
 * user and group lists and acknowledgements, and doAcknowledge records a user. Files are written
 * directly to set activation times in the past, and every test deletes the messages it creates.
 */
package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.Fixture;
import mellevex.imsession.IMSession;

import java.util.Arrays;

import org.junit.Test;

/** System messages: imadmin/messages.jsp, the worklist's message boxes and main/acknowledge.jsp. */
public class MessageTest
{
	/**
	 * Fills a message from messages.jsp parameters, with creator support added, as the edit page
	 * would submit them.
	 */
	private static IMMessage edited(String... params)
	{
		IMMessage message = new IMMessage();
		Fixture page = new Fixture("/imadmin/messages.jsp", "s-support", params);
		page.request.addParameter("creator", "support");
		message.parseEditResult(page.session().imRequest);
		return message;
	}

	@Test
	public void aNewMessageShowsUntilTheUserAcknowledgesIt() throws Exception
	{
		// lifetime 2 × timeMultiplier 60 gives 120 minutes; shouldReset starts a new activation
		// with no acknowledgements.
		IMMessage message = edited("messagename", "backup", "groups", "Radiologist", "lifetime", "2",
			"timeMultiplier", "60", "content", "Backup <b>tonight</b>", "shouldReset", "true");
		message.save();
		assertTrue(Arrays.asList(IMMessage.listMessageFiles()).contains("backup.msg"));

		IMSession is = new Fixture("/cases/index.jsp", "s-rad").session();
		IMMessage shown = new IMMessage();
		shown.loadFile("backup.msg");
		assertEquals(120, shown.getLifetime());
		assertTrue(shown.shouldShow(is.regID, is.regGroup));
		// The HTML keeps the content's markup and links the acknowledgement popup with the message
		// name.
		String html = shown.getMessageHTML(is);
		assertTrue(html.contains("Backup <b>tonight</b>") && html.contains("jsPopup('/main/acknowledge.jsp?cMessage=backup',true)"));
		assertTrue(shown.generateQuickView(is).contains("<i>GROUPS:</i><br>\nRadiologist<br>"));

		// Acknowledging by name and user id writes to the file, so the message is reloaded before
		// checking.
		IMMessage.doAcknowledge("backup", is.regID);
		shown.load("backup");
		assertFalse(shown.shouldShow(is.regID, is.regGroup));
		assertTrue(shown.generateQuickView(is).contains("<b>radiologist</b>: "));

		// An edit without shouldReset keeps the users who acknowledged, and the one with it clears
		// them.
		edited("messagename", "backup", "content", "Backup moved", "lifetime", "1", "timeMultiplier", "1440").save();
		shown.load("backup");
		assertEquals("Backup moved", shown.getContent());
		assertTrue(shown.getNotifiedUsers().contains("radiologist"));
		edited("messagename", "backup", "content", "Backup moved", "shouldReset", "true").save();
		shown.load("backup");
		assertTrue(shown.getNotifiedUsers().isEmpty() && shown.shouldShow("radiologist", "Radiologist"));
		// A rename moves the message, so only the new name exists.
		IMMessage.rename("backup", "backup2");
		assertTrue(IMMessage.exists("backup2") && !IMMessage.exists("backup"));
		IMMessage.delete("backup2");
		assertFalse(IMMessage.exists("backup2"));
	}

	@Test
	public void shouldShowFollowsLifetimeUsersGroupsAndAcknowledgement() throws Exception
	{
		IMMessage message = edited("messagename", "rules", "content", "x", "shouldReset", "true");
		message.save();
		// With no users or groups set, everyone is shown the message.
		assertTrue(message.shouldShow("anybody", "Physician"));
		message = edited("messagename", "rules", "users", "radiologist2", "groups", "Technologist", "content", "x", "shouldReset", "true");
		message.save();
		// Listed users and listed groups each qualify, and anyone outside both does not.
		assertTrue(message.shouldShow("radiologist2", "Radiologist") && message.shouldShow("tech", "Technologist"));
		assertFalse(message.shouldShow("radiologist", "Radiologist"));
		message.doAcknowledge("radiologist2");
		assertFalse(message.shouldShow("radiologist2", "Radiologist"));

		// Activated 61 minutes ago with a lifetime of 60 minutes, so the message has expired for
		// everyone.
		Fixture.write("data/main/messages/rules.msg", "activation=\"" + (System.currentTimeMillis() - 61 * 60000L)
			+ "\"\nlifetime=\"60\"\ncontent=\"x\"\n");
		message.load("rules");
		assertFalse(message.shouldShow("anybody", "Physician"));
		// Nobody acknowledged it, so there is no notification time.
		assertNull(message.whenNotified("anybody"));
		IMMessage.delete("rules");
	}

	@Test
	public void acknowledgingKeepsTheLifetimeAndWritesNoDeletedMessage() throws Exception
	{
		// Activated 30 minutes ago with 60 minutes of lifetime left at 30.
		Fixture.write("data/main/messages/old.msg", "activation=\"" + (System.currentTimeMillis() - 30 * 60000L)
			+ "\"\nlifetime=\"60\"\ncontent=\"x\"\n");
		IMMessage.doAcknowledge("old", "radiologist");
		IMMessage message = new IMMessage();
		message.load("old");
		assertTrue(message.whenNotified("radiologist") != null);
		// The deadline stays within 31 minutes from now, so acknowledging does not restart the
		// lifetime.
		assertTrue(message.getDeadline() < System.currentTimeMillis() + 31 * 60000L);
		IMMessage.delete("old");
		// Acknowledging a deleted message does not write its file again.
		IMMessage.doAcknowledge("old", "radiologist2");
		assertFalse(IMMessage.exists("old"));
	}

	@Test
	public void theEditFormKeepsTheCreatorAsTyped() throws Exception
	{
		IMMessage message = edited("messagename", "quoted", "content", "x", "shouldReset", "true");
		message.setCreator("Dr \"Sam\"");
		// The creator is HTML-escaped in the hidden field, so its quotes do not end the attribute.
		assertTrue(message.getEditForm(new Fixture("/imadmin/messages.jsp", "s-support").session(), null)
			.contains("<input type=hidden name=\"creator\" value=\"Dr &quot;Sam&quot;\">"));
	}

	@Test
	public void messageNamesMayNotLeaveTheirFolder() throws Exception
	{
		assertTrue(IMMessage.isMessageNameValid("Downtime 5 pm"));
		// Slash, question mark, quotes, semicolon, backslash and line break are refused, while
		// spaces and digits are allowed.
		String[] invalid = { "a/b", "a?", "it's", "a\"b", "a;b", "a\\b", "a\nb" };
		for (int i = 0; i < invalid.length; i++) assertFalse(invalid[i], IMMessage.isMessageNameValid(invalid[i]));
		Fixture.write("data/main/other.msg", "content=\"x\"\n");
		// A name leading out of the messages folder is neither found nor deleted, so the file
		// outside stays.
		assertFalse(IMMessage.exists("../other"));
		IMMessage.delete("../other");
		assertTrue(new java.io.File(Fixture.home("data/main/other.msg")).exists());
	}
}

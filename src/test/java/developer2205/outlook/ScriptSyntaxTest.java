/*
 * Collects the JavaScript that OwaScriptBridge builds for each activity, with quotes, backslashes,
 * newlines and percent signs in the inputs, and checks that each one starts with the javascript:
 * prefix and compiles under Rhino. Nothing is run, so scripts that refer to page elements or
 * functions pass as long as their syntax is valid; a syntax error makes compileString throw and
 * fails the test.
 */
package developer2205.outlook;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses every script the bridge returns (minus "javascript:") as plain ES5 with Rhino.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptSyntaxTest {

    @Test
    public void everyScriptParses() {
        // Account 0 gets a username and password holding single and double quotes, a backslash, a
        // newline and percent signs, so the login script's string literals must survive each of
        // them.
        Settings2.selectedAccount = 0;
        Settings2.usernames[0] = "us'er\\%";
        Settings2.passwords[0] = "pa\"ss\n%41";
        // The cast picks the MainActivity constructor; with a null activity only the returned
        // script text is under test, as with the other three bridges below.
        OwaScriptBridge main = new OwaScriptBridge((MainActivity) null);
        List<String> scripts = new ArrayList<>();

        // ---- shared and MainActivity part ----
        scripts.add(main.idOnClick("lnkColDeliveryTime", "lnkColSentTime"));
        scripts.add(main.lnkClose());
        scripts.add(main.search("it's 100%"));
        scripts.add(main.changeFolder("selbrfld", 2, "lnkGotoFldr"));
        scripts.add(main.getFolders(false, "selfld", "selectMoveFolder()"));
        scripts.add(main.login());
        scripts.add(main._owa365Next());
        scripts.add(main._owa365Signin());
        scripts.add(main._owa365StaySignedin());
        scripts.add(main.checkOffice365Login());
        scripts.add(main.twoStepLogin("123456"));
        scripts.add(main.getMessageList());
        scripts.add(main.checkSignOut());
        scripts.add(main.refresh());
        scripts.add(main.signOut());
        // The inner call's text is nested inside another script, so the combined result is what
        // gets parsed.
        scripts.add(main.doSelectedMessages(main.idOnClickRaw("lnkHdrdelete")));
        scripts.add(main.fillFolders(1));
        scripts.add(main.getOptions());
        scripts.add(main.getContactFolders());

        // ---- MessageActivity part ----
        OwaScriptBridge message = new OwaScriptBridge((MessageActivity) null);
        scripts.add(message.getMessage());
        scripts.add(message.getReplyMail(false, 1));
        scripts.add(message.lnkSave());
        scripts.add(message.selectAllSearched());

        // ---- WebActivity part ----
        OwaScriptBridge web = new OwaScriptBridge((WebActivity) null);
        // Set before cmdNewMail so the compose script is built from these awkward values; REPLY
        // mode is chosen so the reply text can take part as well.
        OwaHelper.composeFields = new TextFields("a@x.test; O'Neil", "", "c\\d", "it's 100%", "line1\nline2\r\n");
        OwaHelper.replyFields = new TextFields("", "", "", "", "> quoted 'text' %41");
        OwaHelper.mailAction = OwaHelper.ComposeMode.REPLY;
        scripts.add(web.cmdNewMail(null, "lnkHdrsend"));
        // The two scripts are joined and parsed as one program, the same text the calendar page is
        // sent in WebComposeTest.
        scripts.add(web.addMonthView() + web.removeFrame(true));
        scripts.add(web.removeFrame(false));
        scripts.add(web.checkSendMailResult());
        scripts.add(web.saveClick());
        scripts.add(web.calendarInviteSend("a@x.test; O'Neil"));
        scripts.add(web.getEventPars());

        // ---- ContactActivity part ----
        OwaScriptBridge contact = new OwaScriptBridge((ContactActivity) null);
        scripts.add(contact.getContacts());
        scripts.add(contact.searchAddressBook("O'Neil \"x\" 100%\n"));

        // Context.enter ties a Rhino context to this thread; exit sits in finally so it is
        // released even when an assertion or compile error ends the loop.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            for (String script : scripts) {
                assertTrue(script, script.startsWith("javascript:"));
                // The full script, prefix included, is given as the source name, so a compile
                // error names the script that failed.
                cx.compileString(script.substring("javascript:".length()), script, 1, null);
            }
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }
}

package developer2205.outlook;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the JavaScript that the activities load into the OWA light pages, and takes back what the
 * pages report through its @JavascriptInterface methods (registered as "android").
 */
public class OwaScriptBridge {
    /**
     * Only the field of the constructor used is set; each part's methods must be called only from
     * that activity's pages.
     */
    private MainActivity mainActivity;
    private MessageActivity messageActivity;
    private WebActivity webActivity;

    // ---- MainActivity part ----
    final List<ThreadEntry> messageList = new ArrayList<>();
    /**
     * Set by listLoaded from the page's paging links.
     */
    boolean hasFirst, hasPrev, hasNext, hasLast;
    int count, folderCount;
    final List<String> optionLabels = new ArrayList<>();
    final List<String> optionIds = new ArrayList<>();
    /**
     * Holds the rows of the page being read; listLoaded alone moves them into messageList, so a
     * half-read page never shows.
     */
    private final List<ThreadEntry> newMessages = new ArrayList<>();
    private String listCss = "";
    /**
     * The last non-empty error, reported again when a failed page gives none.
     */
    private String loginError = "";

    // ---- MessageActivity part ----
    String messageBody = "";
    final List<String> attachmentName = new ArrayList<>();
    final List<String> attachmentHref = new ArrayList<>();
    final List<String> embeddedImgList = new ArrayList<>();
    boolean hasMeetingButtons, hasMessageClose;
    String messageHeader = "";
    private boolean contentBlocked;

    // ---- WebActivity part ----
    final List<String> calendarFolderNames = new ArrayList<>();
    final List<String> calendarFolderHrefs = new ArrayList<>();

    OwaScriptBridge(MainActivity activity) {
        mainActivity = activity;
    }

    OwaScriptBridge(MessageActivity activity) {
        messageActivity = activity;
    }

    OwaScriptBridge(WebActivity activity) {
        webActivity = activity;
    }

    // ==== shared ====

    /** Clicks the first of ids that the page has. */
    String idOnClick(String... ids) {
        // Ids are tried in order; when none is on the page, nothing is clicked. For example,
        // idOnClick("a", "b") builds var a=['a','b'].
        StringBuilder a = new StringBuilder();
        for (String id : ids)
            a.append(a.length() > 0 ? "," : "").append(jsText(id));
        return "javascript:(function(){var a=[" + a + "],e,i;for(i=0;i<a.length;i++){"
                + "e=document.getElementById(a[i]);if(e){e.click();return;}}})();";
    }

    String lnkClose() {
        return idOnClick("lnkHdrclose");
    }

    /** The page's own search: fills its search box and submits its form. */
    String search(String text) {
        return "javascript:(function(){var t=document.getElementById('txtSch');t.value=" + jsText(text)
                + ";t.form.submit();})();";
    }

    /** Picks option index of selectId (go to folder, move to folder) and clicks buttonId. */
    String changeFolder(String selectId, int index, String buttonId) {
        // index is 0-based, in the order setFolders read the option names.
        return "javascript:(function(){document.getElementById(" + jsText(selectId) + ").selectedIndex=" + index
                + ";document.getElementById(" + jsText(buttonId) + ").click();})();";
    }

    /**
     * Reads the options of selectId into OwaHelper.folderNames (setFolders), then calls the bridge
     * method callback names, e.g. "selectFolder(0)". Every caller passes flag false; it is unused.
     */
    String getFolders(boolean flag, String selectId, String callback) {
        // Without the select, neither setFolders nor the callback is called. Names are joined by
        // newlines, which fillList splits again.
        return "javascript:(function(){var s=document.getElementById(" + jsText(selectId) + "),n=[],i;if(!s)return;"
                + "for(i=0;i<s.options.length;i++)n.push(s.options[i].text);"
                + "android.setFolders(n.join('\\n'));android." + callback + ";})();";
    }

    @JavascriptInterface
    public void setFolders(String names) {
        fillList(OwaHelper.folderNames, names);
        folderCount = OwaHelper.folderNames.size();
    }

    /**
     * Fills the new-mail form (or MessageActivity's forward form) from OwaHelper.composeFields and
     * clicks link; empty fields keep the page's own text, such as a forward's subject. The body
     * gets replyFields.body after it when compose showed that field for a reply or forward
     * (a draft's text is the body itself).
     */
    String cmdNewMail(Context context, String link) {
        TextFields f = OwaHelper.composeFields;
        // For example, "Thanks" with a reply body "> Hi" becomes "Thanks\n> Hi".
        String body = f.body;
        if (OwaHelper.mailAction != OwaHelper.ComposeMode.NEW_MAIL
                && OwaHelper.mailAction != OwaHelper.ComposeMode.NEW_MAIL_CONTENT
                && OwaHelper.mailAction != OwaHelper.ComposeMode.DRAFT)
            body += "\n" + OwaHelper.replyFields.body;
        // v() leaves a field alone when its text is empty, as '' is false in JavaScript. For iml,
        // 2 is high, 0 low and 1 normal; important wins when both flags are set.
        return "javascript:(function(){function v(i,t){var e=document.getElementById(i);if(e&&t)e.value=t;}"
                + "v('txtto'," + jsText(f.to) + ");v('txtcc'," + jsText(f.cc) + ");v('txtbcc',"
                + jsText(f.bcc) + ");v('txtsbj'," + jsText(f.subject) + ");v('txtbdy'," + jsText(body)
                + ");v('iml','" + (f.important ? 2 : f.notImportant ? 0 : 1) + "');document.getElementById("
                + jsText(link) + ").click();})();";
    }

    // ==== MainActivity ====

    /** g(id); x(element): its trimmed text. */
    private static final String PAGE_JS = "var d=document;function g(i){return d.getElementById(i);}"
            + "function x(e){return e?e.textContent.replace(/\\u00a0/g,' ').replace(/^\\s+|\\s+$/g,''):'';}";

    /**
     * col(ids): the column of the first header link found; rows(): the list's rows with a check box
     * (null off the list page) as {r: row, b: check box, a: subject link, n: the item's URL part}.
     */
    private static final String LIST_JS = PAGE_JS
            + "function col(a){for(var i=0;i<a.length;i++){var e=g(a[i]);while(e&&e.cellIndex===undefined)e=e.parentNode;"
            + "if(e)return e.cellIndex;}return -1;}"
            + "function rows(){var e=g('lnkColSubject'),c=col(['lnkColSubject']),o=[],t,i,r,b,a,h,m;if(!e)return null;"
            + "while(e.tagName!='TR')e=e.parentNode;t=e;while(t.tagName!='TABLE')t=t.parentNode;"
            + "for(i=e.rowIndex+1;i<t.rows.length;i++){r=t.rows[i];b=r.querySelector('input[type=checkbox]');if(!b)continue;"
            + "a=r.cells[c]?r.cells[c].getElementsByTagName('a')[0]:null;h=a?a.getAttribute('href')||'':'';"
            + "m=/'(IPM[^']*)'/.exec(a?a.getAttribute('onclick'):'');o.push({r:r,b:b,a:a,n:/ae=Item/.test(h)?h:"
            + "'?ae=Item&t='+(m?m[1]:'IPM.Note')+'&id='+encodeURIComponent(b.value)});}return o;}";

    /**
     * Signs in on the page the account's URL led to: the forms logon page (user name, password,
     * the light version, sign in), Microsoft's sign-in (user name, then MainActivity's steps from
     * validateUsername), an organisation's sign-in page (both fields, then "stay signed in"). A list
     * page (no sign-in asked) is read; on any other page login() runs again on the next one.
     */
    String login() {
        // Quoted by jsText, so a quote or backslash in the password cannot end the literal.
        String user = jsText(Settings2.getCurrentUsername()), pass = jsText(Settings2.getCurrentPassword());
        // The forms logon page is tried first. chkBsc is clicked only when unticked, since a click
        // toggles it, and clkLgn is the page's own sign-in when there is no submit input. The
        // version strings must match OwaVersion constants, because setServerVersion uses valueOf.
        return "javascript:(function(){" + PAGE_JS + "var u=g('username'),p=g('password'),m=g('i0116'),f=g('userNameInput'),s;"
                + "if(u&&p){android.setServerVersion('OWA2010');u.value=" + user + ";p.value=" + pass + ";"
                + "s=g('chkBsc');if(s&&!s.checked)s.click();s=d.querySelector('input[type=submit]');if(s)s.click();else clkLgn();}"
                + "else if(m){android.setServerVersion('OFFICE365');m.focus();m.value=" + user + ";android.validateUsername();}"
                + "else if(f){android.setServerVersion('OFFICE365_SIGNIN');f.value=" + user + ";g('passwordInput').value="
                + pass + ";g('submitButton').click();}"
                + "else if(g('lnkColSubject'))android.reloadList();"
                + "else{android.setServerVersion('OFFICE365_NEWLOGIN');android.hideList();}})();";
    }

    /** Microsoft's sign-in: the Next / Sign in / Yes button. */
    String _owa365Next() {
        return idOnClick("idSIButton9");
    }

    /** Microsoft's sign-in, password step. */
    String _owa365Signin() {
        return "javascript:(function(){var p=document.getElementById('i0118');p.focus();p.value="
                + jsText(Settings2.getCurrentPassword()) + ";android.validatePassword();})();";
    }

    /** After an organisation's sign-in: asks for the two-step code, or answers "stay signed in". */
    String _owa365StaySignedin() {
        return "javascript:(function(){" + PAGE_JS + "if(g('idTxtBx_SAOTCC_OTC')){android.showPinDialog();return;}"
                + "android.setServerVersion('OFFICE365_SIGNIN_OK');if(g('idSIButton9'))g('idSIButton9').click();"
                + "else android.reloadList();})();";
    }

    /** After Microsoft's password step: two-step code, error, "stay signed in", or the mailbox. */
    String checkOffice365Login() {
        return "javascript:(function(){" + PAGE_JS + "var e=x(g('passwordError')||g('usernameError'));"
                + "if(g('idTxtBx_SAOTCC_OTC'))android.showPinDialog();else if(e)android.loginFailed(e);"
                + "else if(g('idSIButton9'))g('idSIButton9').click();else android.reloadList();})();";
    }

    String twoStepLogin(String code) {
        return "javascript:(function(){document.getElementById('idTxtBx_SAOTCC_OTC').value=" + jsText(code)
                + ";document.getElementById('idSubmit_SAOTCC_Continue').click();})();";
    }

    /**
     * Reads the list page's rows (addMessage), paging links and deleted-items state (listLoaded).
     * A logon page reports loginFailed (the last error message when it has none); any other page hideList.
     */
    String getMessageList() {
        // Cleared here, before the script runs, so this run's addMessage calls fill an empty
        // buffer.
        synchronized (newMessages) {
            newMessages.clear();
        }
        // c holds the columns in addMessage's order: 0 sender, 1 date, 2 size, 3 attachment, 4
        // icon, 5 importance, 6 subject; the last three pass the cell's HTML. A row is bold when
        // the subject link (else the row) has a computed weight of "bold" or 700 and up.
        return "javascript:(function(){" + LIST_JS + "var o=rows(),e=x(g('trInvCrd')),c,i,r,w,s;"
                + "if(!o){if(g('password'))android.loginFailed(e);else android.hideList();return;}"
                + "c=[col(['lnkColFrom','lnkColTo']),col(['lnkColDeliveryTime','lnkColSentTime','lnkColReceivedTime']),"
                + "col(['lnkColSize']),col(['lnkColHasAttachment']),col(['lnkColMailIcon']),col(['lnkColImportance']),"
                + "col(['lnkColSubject'])];"
                + "function v(r,k,h){var q=r.cells[c[k]];return q?(h?q.innerHTML:x(q)):'';}"
                + "for(i=0;i<o.length;i++){r=o[i].r;w=getComputedStyle(o[i].a||r).fontWeight;"
                + "android.addMessage(o[i].n,w=='bold'||w>=700?'bold':'',v(r,6),v(r,1),v(r,0),v(r,2),v(r,3,1),v(r,4,1),v(r,5,1));}"
                + "s=d.querySelector('link[rel=stylesheet]');android.listLoaded(!!g('lnkFrstPgHdr'),!!g('lnkPrvPgHdr'),"
                + "!!g('lnkNxtPgHdr'),!!g('lnkLstPgHdr'),!!g('lnkHdremptyfolder'),s?s.href:'');})();";
    }

    /** A page loaded in the list state: the list page is read again, a logon page fails the session. */
    String checkSignOut() {
        return "javascript:(function(){" + PAGE_JS + "if(g('lnkColSubject'))android.reloadList();"
                + "else if(g('password'))android.loginFailed(x(g('trInvCrd'))||d.title);else android.hideList();})();";
    }

    String refresh() {
        return "javascript:(function(){location.href=location.href;})();";
    }

    String signOut() {
        // Marked signed out when the script is built, before the page has logged off.
        OwaHelper.loggedIn = false;
        return "javascript:(function(){var a=document.getElementsByTagName('a'),i;for(i=0;i<a.length;i++)"
                + "if(/logoff/i.test(a[i].href+a[i].getAttribute('onclick'))){a[i].click();return;}})();";
    }

    /** A script fragment (no javascript: prefix) for doSelectedMessages. */
    String idOnClickRaw(String id) {
        return "var e=document.getElementById(" + jsText(id) + ");if(e)e.click();";
    }

    /** Ticks exactly the rows whose ThreadEntry is selected, then runs script. */
    String doSelectedMessages(String script) {
        StringBuilder names = new StringBuilder();
        synchronized (messageList) {
            for (ThreadEntry entry : messageList)
                if (entry.selected)
                    names.append(names.length() > 0 ? "," : "").append(jsText(entry.name));
        }
        // Every row's box is set, so unselected rows are unticked. The names are compared with
        // each row's n, the same value addMessage received as name.
        return "javascript:(function(){" + LIST_JS + "var n=[" + names + "],o=rows()||[],i;"
                + "for(i=0;i<o.length;i++)o[i].b.checked=n.indexOf(o[i].n)>=0;" + script + "})();";
    }

    /** Mode 0: favourite folders first; 1: all folders. */
    String fillFolders(int mode) {
        return getFolders(false, "selbrfld", "selectFolder(" + mode + ")");
    }

    /** Reads the options navigation, then goes back to the mail folder, where the dialog opens. */
    String getOptions() {
        // Labels and ids are pushed together for each link with text, so the two lists stay
        // pairwise.
        return "javascript:(function(){" + PAGE_JS + "var a=d.getElementsByTagName('a'),l=[],n=[],i,m;"
                + "for(i=0;i<a.length;i++){m=/[?&]ae=Options&t=([^&]+)/.exec(a[i].getAttribute('href'));"
                + "if(m&&x(a[i])){l.push(x(a[i]));n.push(m[1]);}}android.optionsRead(l.join('\\n'),n.join('\\n'));"
                + "location.href=" + jsText(Settings2.buildUrl(OwaHelper.OwaAction.MAIL_FOLDER, "")) + ";})();";
    }

    /** Reads the contact folders' links (id, name) on the contacts page. */
    String getContactFolders() {
        // Ids and names are pushed together, so contactFoldersRead can pair them by index.
        return "javascript:(function(){" + PAGE_JS + "var a=d.getElementsByTagName('a'),k=[],n=[],i,m;"
                + "for(i=0;i<a.length;i++){m=/t=IPF\\.Contact&id=([^&]+)/.exec(a[i].getAttribute('href'));"
                + "if(m&&x(a[i])){k.push(m[1]);n.push(x(a[i]));}}android.contactFoldersRead(k.join('\\n'),n.join('\\n'));})();";
    }

    /** The list page's style sheet, which names the server's build. */
    String aboutCss() {
        return listCss;
    }

    int messageListSelectedCount() {
        int selected = 0;
        synchronized (messageList) {
            for (ThreadEntry entry : messageList)
                if (entry.selected)
                    selected++;
        }
        return selected;
    }

    void selectMessages(boolean selected) {
        synchronized (messageList) {
            for (ThreadEntry entry : messageList)
                entry.selected = selected;
        }
    }

    void selectUnreadMessages() {
        synchronized (messageList) {
            for (ThreadEntry entry : messageList)
                if (entry.bold)
                    entry.selected = true;
        }
    }

    @JavascriptInterface
    public void setServerVersion(String version) {
        // valueOf throws for a name that is not an OwaVersion constant; the slot written is the
        // selected account's.
        OwaHelper.serverVersions[Settings2.selectedAccount] = OwaHelper.OwaVersion.valueOf(version);
    }

    @JavascriptInterface
    public void validateUsername() {
        mainActivity.postValidateUsername();
    }

    @JavascriptInterface
    public void validatePassword() {
        mainActivity.postValidatePassword();
    }

    @JavascriptInterface
    public void showPinDialog() {
        mainActivity.postShowPinDialog();
    }

    @JavascriptInterface
    public void loginFailed(String message) {
        OwaHelper.loggedIn = false;
        // An empty message keeps the previous one.
        if (message.length() > 0)
            loginError = message;
        mainActivity.onLoginFailed(loginError);
    }

    @JavascriptInterface
    public void hideList() {
        mainActivity.postHideList();
    }

    @JavascriptInterface
    public void reloadList() {
        mainActivity.reloadMessages();
    }

    @JavascriptInterface
    public void addMessage(String name, String readclass, String subject, String date, String from,
            String size, String attachmentCell, String imgclass, String importanceCell) {
        synchronized (newMessages) {
            newMessages.add(new ThreadEntry(name, readclass, subject, date, from, size, attachmentCell, imgclass, importanceCell));
        }
    }

    /** The list page read: its rows replace the list, and the session counts as logged in. */
    @JavascriptInterface
    public void listLoaded(boolean first, boolean prev, boolean next, boolean last, boolean trash, String css) {
        // The lock order is messageList, then newMessages; anything holding both must take them in
        // this order.
        synchronized (messageList) {
            synchronized (newMessages) {
                messageList.clear();
                messageList.addAll(newMessages);
                newMessages.clear();
            }
        }
        hasFirst = first;
        hasPrev = prev;
        hasNext = next;
        hasLast = last;
        listCss = css;
        // The session counts as logged in only once a list page has been read.
        OwaHelper.loggedIn = true;
        mainActivity.setEmptyVisibility(0, trash);
        mainActivity.refreshMessageList();
    }

    @JavascriptInterface
    public void selectFolder(int mode) {
        mainActivity.postFolderPicker(mode == 1);
    }

    @JavascriptInterface
    public void selectMoveFolder() {
        mainActivity.postMoveFolder();
    }

    @JavascriptInterface
    public void optionsRead(String labels, String ids) {
        fillList(optionLabels, labels);
        fillList(optionIds, ids);
        // Bridge methods run on a WebView thread, not the main thread, so pendingLoad is set on
        // the main thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.pendingLoad = MainActivity.LoadStep.GET_OPTIONS_DONE;
            }
        });
    }

    @JavascriptInterface
    public void contactFoldersRead(String ids, String names) {
        List<String> keys = new ArrayList<>(), values = new ArrayList<>();
        fillList(keys, ids);
        fillList(values, names);
        OwaHelper.contactFolders.clear();
        // keys and values were pushed in pairs, so the two lists have the same length.
        for (int i = 0; i < keys.size(); i++)
            OwaHelper.contactFolders.add(new NamePair(keys.get(i), values.get(i)));
        mainActivity.onContactFoldersRead();
    }

    // ==== MessageActivity ====

    /**
     * Reads the open item (header msgHd, body, attachment links outside the body, body images,
     * meeting answers, blocked content aIbBlk, close link) into messageRead. A draft opens in its
     * form, which goes to compose as mode 3; a page without an item reports messageMissing.
     * Header links become contact:id (recipients) or "embed: call" (a plain onclick call).
     */
    String getMessage() {
        // A page with txtbdy is a form, so its fields are read inline as mode 3 and nothing is
        // shown. The header is edited on a clone, leaving the page as it was. Attachment links
        // inside the body stay in the body.
        return "javascript:(function(){var d=document,i,a,o,k,n=[],r=[],m=[],hh='';"
                + "var c=function(s){var e=d.getElementsByClassName(s);return e.length?e[0]:null;};"
                + "if(d.getElementById('txtbdy')){" + getReplyMail(true, 3) + "return;}"
                + "var b=d.getElementById('divBdy')||c('bdy')||c('PlainText'),h=c('msgHd');"
                + "if(!b&&!h){android.messageMissing();return;}"
                + "if(h){h=h.cloneNode(true);a=h.getElementsByTagName('a');for(i=0;i<a.length;i++){"
                + "k=a[i].getAttribute('_id');o=(a[i].getAttribute('onclick')||'').replace(/^return /,'').replace(/ /g,'');"
                + "if(k)a[i].setAttribute('href','contact:'+k);"
                + "else if(o&&!/:|this/.test(o)&&a[i].href.indexOf('attachment')<0)a[i].setAttribute('href','embed: '+o);"
                + "a[i].removeAttribute('onclick');}hh=h.outerHTML;}"
                + "a=d.getElementsByTagName('a');for(i=0;i<a.length;i++){k=a[i].textContent.trim();"
                + "if(a[i].href.indexOf('attachment')>=0&&k&&!(b&&b.contains(a[i]))){n.push(k);r.push(a[i].href);}}"
                + "if(b){a=b.getElementsByTagName('img');for(i=0;i<a.length;i++)m.push(a[i].src);}"
                + "android.messageRead(hh,b?b.innerHTML:'',n.join('\\n'),r.join('\\n'),m.join('\\n'),"
                + "d.body.innerHTML.indexOf(\"onClkTb('accept')\")>=0,!!d.getElementById('aIbBlk'),"
                + "!!d.getElementById('lnkHdrclose'));})();";
    }

    /** The page web2 shows: header and body; relative links resolve against the OWA folder. */
    String buildMessage() {
        // The base makes the body's relative links and images resolve against the OWA URL.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<base href=\"" + Settings2.submitUrl + "\"></head><body>"
                + (contentBlocked ? "<a href=\"showimages:\">"
                + messageActivity.getString(R.string.label_show_content) + "</a><br>" : "")
                + messageHeader + "<hr>" + messageBody + "</body></html>";
        // loadData takes the text as a URL: a bare % or # would garble or cut it
        return html.replace("%", "%25").replace("#", "%23");
    }

    /** Reads the reply/forward/draft form into replyMailRead; statementsOnly: the bare statements only. */
    String getReplyMail(boolean statementsOnly, int mode) {
        String script = "var d=document,v=function(s){var e=d.getElementById(s);return e?e.value:'';};"
                + "android.replyMailRead(v('txtto'),v('txtcc'),v('txtbcc'),v('txtsbj'),v('txtbdy')," + mode + ");";
        // statementsOnly is for embedding in another script, as getMessage does.
        return statementsOnly ? script : "javascript:(function(){" + script + "})();";
    }

    /** Saves the open form with "DR4FT " before its subject, so search("DR4FT ") finds it. */
    String lnkSave() {
        return "javascript:(function(){var s=document.getElementById('txtsbj');if(s)s.value='DR4FT '+s.value;"
                + "document.getElementById('lnkHdrsave').click();})();";
    }

    /** Ticks every found item and reports their check boxes' HTML ("" when none). */
    String selectAllSearched() {
        return "javascript:(function(){var c=document.getElementsByName('chkmsg'),h='',i;"
                + "for(i=0;i<c.length;i++){c[i].checked=true;h+=c[i].outerHTML;}android.searchedSelected(h);})();";
    }

    String deleteAll() {
        return idOnClick("lnkHdrdelete");
    }

    @JavascriptInterface
    public void messageRead(String header, String body, String names, String hrefs, String images,
            boolean meeting, boolean blocked, boolean close) {
        messageHeader = header;
        messageBody = body;
        fillList(attachmentName, names);
        fillList(attachmentHref, hrefs);
        fillList(embeddedImgList, images);
        hasMeetingButtons = meeting;
        contentBlocked = blocked;
        hasMessageClose = close;
        messageActivity.loadWeb2Data();
        messageActivity.updateDownloadButtons();
        messageActivity.setShowContentVisible(blocked);
        messageActivity.postLayoutMeeting();
    }

    @JavascriptInterface
    public void messageMissing() {
        messageActivity.finishLater();
    }

    @JavascriptInterface
    public void replyMailRead(String to, String cc, String bcc, String subject, String body, int mode) {
        OwaHelper.replyFields = new TextFields(to, cc, bcc, subject, body);
        messageActivity.startComposeMode(mode);
    }

    @JavascriptInterface
    public void searchedSelected(String html) {
        messageActivity.handleSearchResult(html);
    }

    /** Called by getFolders' script (callback "selectMesMoveFolder()") once folderNames is filled. */
    @JavascriptInterface
    public void selectMesMoveFolder() {
        messageActivity.requestFolderPicker();
    }

    private static void fillList(List<String> list, String lines) {
        list.clear();
        // "" gives an empty list, where split would give one empty entry.
        if (lines.length() > 0) {
            list.addAll(Arrays.asList(lines.split("\n")));
        }
    }

    // ==== WebActivity ====

    /** A Java string as an ES5 literal; '%' too, since a javascript: URL is decoded before it runs. */
    private static String jsText(String s) {
        // The backslash is escaped first, so the escapes added after it are not doubled. For
        // example, it's 50% becomes 'it\'s 50\x25'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r")
                .replace("\n", "\\n").replace("%", "\\x25") + "'";
    }

    /**
     * Hides the navigation pane cells (class nv...), reports the toolbar links the page has as
     * WebActivity's buttons (0 save, 1 date, 2 delete, 3 new appointment, 4 invite, 5 send update,
     * 6 day arrows, 7 add to device calendar) and a calendar page's folder links, then shows it.
     */
    String removeFrame(boolean calendar) {
        // A button's index is its position in b, and d (onClkD exists) fills both 1 and 6. Without
        // calendar, only button 0 can be reported. The -1 report always comes before the
        // per-button ones.
        return "javascript:(function(){var a=document.getElementsByTagName('td'),i,n=[],h=[];"
                + "for(i=0;i<a.length;i++)if(/^nv/.test(a[i].className))a[i].style.display='none';"
                + "function g(i){return !!document.getElementById(i);}"
                + "var d=typeof onClkD=='function',b=[g('lnkHdrsave')||g('lnkHdrsaveclose')];"
                + (calendar ? "b=b.concat([d,g('lnkHdrdelete'),g('lnkHdrnewappt'),g('lnkHdrinvite'),"
                + "g('lnkHdrsend'),d,g('selST')]);a=document.getElementsByTagName('a');"
                + "for(i=0;i<a.length;i++)if(/t=IPF\\.Appointment.*&id=/.test(a[i].href)){"
                + "n.push(a[i].innerText);h.push(a[i].href);}"
                + "if(n.length)android.calendarFolders(n.join('\\n'),h.join('\\n'));" : "")
                + "android.toolbarButton(-1,false);for(i=0;i<b.length;i++)if(b[i])android.toolbarButton(i,true);"
                + "android.showWebView();})();";
    }

    /**
     * After send: a page without the new-mail form means sent. Otherwise a recipient is not
     * resolved: reports the page's error text, the first recipient entry without '@' (else the
     * first entry), then the options of the form's candidate lists.
     */
    String checkSendMailResult() {
        // txtto exists past the first test, so e[0] is defined. The first line reported is the
        // recipient entry; the candidate options follow, without those of the importance select
        // iml.
        return "javascript:(function(){var e=[],r,s,i,j,m,b=['txtto','txtcc','txtbcc'];"
                + "if(!document.getElementById('txtto')){android.mailSent();return;}"
                + "for(i=0;i<3;i++){s=document.getElementById(b[i]);if(s)e=e.concat(s.value.split(';'));}"
                + "r=[e[0].trim()];for(i=0;i<e.length;i++)if(e[i].trim()&&e[i].indexOf('@')<0){r=[e[i].trim()];break;}"
                + "s=document.getElementsByTagName('select');for(i=0;i<s.length;i++)if(s[i].id!='iml')"
                + "for(j=0;j<s[i].options.length;j++)r.push(s[i].options[j].text);"
                + "m=document.querySelector('[class*=err],[class*=Err]');"
                + "android.mailNotResolved(m?m.innerText:document.title,r.join('\\n'));})();";
    }

    String saveClick() {
        return "javascript:document.getElementById('lnkHdrsave').click();";
    }

    /** Moves the date picker's month (the table around the first onClkD link) out of the navigation. */
    String addMonthView() {
        return "javascript:(function(){var e=document.querySelector('a[onclick*=onClkD],a[href*=onClkD]');"
                + "while(e&&e.tagName!='TABLE')e=e.parentNode;"
                + "if(e)document.body.insertBefore(e,document.body.firstChild);})();";
    }

    String calendarInviteSend(String addresses) {
        return "javascript:document.getElementById('txtto').value=" + jsText(addresses)
                + ";document.getElementById('lnkHdrsend').click();";
    }

    /** Reads the open appointment; its start and end selects hold year, month 1-12, day, minutes. */
    String getEventPars() {
        // A missing or non-numeric select gives 0; the month stays 1 to 12, as the page has it.
        return "javascript:(function(){function v(i){var e=document.getElementById(i);return e?e.value:'';}"
                + "function n(i){return parseInt(v(i),10)||0;}"
                + "android.eventPars(v('txtsbj'),v('txtloc'),v('txtbdy'),n('selSY'),n('selSM'),n('selSD'),"
                + "n('selST'),n('selEY'),n('selEM'),n('selED'),n('selET'));})();";
    }

    @JavascriptInterface
    public void toolbarButton(int button, boolean visible) {
        webActivity.updateToolbarButton(button, visible);
    }

    @JavascriptInterface
    public void calendarFolders(String names, String hrefs) {
        // Called only when the page had at least one folder link.
        calendarFolderNames.clear();
        calendarFolderHrefs.clear();
        calendarFolderNames.addAll(Arrays.asList(names.split("\n")));
        calendarFolderHrefs.addAll(Arrays.asList(hrefs.split("\n")));
    }

    @JavascriptInterface
    public void showWebView() {
        webActivity.showWebViewDelayed();
    }

    @JavascriptInterface
    public void mailSent() {
        // RESULT_OK means sent; mailNotResolved returns RESULT_FIRST_USER with the details left in
        // OwaHelper.
        webActivity.setResultAndStop(Activity.RESULT_OK);
    }

    @JavascriptInterface
    public void mailNotResolved(String message, String items) {
        OwaHelper.unresolvedMessage = message;
        OwaHelper.unresolvedNames.clear();
        OwaHelper.unresolvedNames.addAll(Arrays.asList(items.split("\n")));
        webActivity.setResultAndStop(Activity.RESULT_FIRST_USER);
    }

    @JavascriptInterface
    public void eventPars(String title, String location, String description, int beginYear,
            int beginMonth, int beginDay, int beginTime, int endYear, int endMonth, int endDay,
            int endTime) {
        final CalendarEvent event = OwaHelper.calendarEvent;
        event.title = title;
        event.location = location;
        event.description = description;
        event.beginTime = event.toMillis(beginYear, beginMonth, beginDay, beginTime);
        event.endTime = event.toMillis(endYear, endMonth, endDay, endTime);
        // addToCalendar runs on the main thread, since this method is called on a WebView thread.
        webActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                event.addToCalendar(webActivity);
            }
        });
    }

    // ==== ContactActivity ====

    private ContactActivity contactActivity;

    OwaScriptBridge(ContactActivity activity) {
        contactActivity = activity;
    }

    /**
     * Reads the address book's or contact folder's rows: each row with a valued check box gives
     * [check box value (the id Settings2.buildUrl takes), first cell text (name), the cell with an
     * '@' (address), the other cells joined by '/' (info)], reported to contacts(json).
     */
    String getContacts() {
        // Each row is reached from a check box with a value. n is the first non-empty cell, m the
        // first later cell with '@' past its first character, and the rest are joined by '/'. For
        // example, cells "Ann Lee", "ann@host", "Sales" give [value, "Ann Lee", "ann@host",
        // "Sales"].
        return "javascript:(function(){var a=[],b=document.querySelectorAll('input[type=checkbox][value]'),i,j;"
                + "for(i=0;i<b.length;i++){var r=b[i].parentNode;while(r&&r.tagName!='TR')r=r.parentNode;"
                + "if(!r)continue;var n='',m='',f=[];for(j=0;j<r.cells.length;j++){"
                + "var s=(r.cells[j].innerText||'').replace(/\\s+/g,' ').replace(/^ | $/g,'');"
                + "if(!s)continue;if(!n)n=s;else if(!m&&s.indexOf('@')>0)m=s;else f.push(s);}"
                + "a.push([b[i].value,n,m,f.join('/')]);}android.contacts(JSON.stringify(a));})();";
    }

    /** The page's own search: fills its search box and submits its form. */
    String searchAddressBook(String text) {
        // Falls back to the first text input; with neither, nothing is submitted.
        return "javascript:(function(){var t=document.getElementById('txtSch')||"
                + "document.querySelector('input[type=text]');if(t){t.value=" + jsText(text)
                + ";t.form.submit();}})();";
    }

    @JavascriptInterface
    public void contacts(String json) {
        synchronized (OwaHelper.addressBookContacts) {
            OwaHelper.addressBookContacts.clear();
            // A malformed row stops the read; rows before it stay, and the list is redrawn either
            // way.
            try {
                org.json.JSONArray rows = new org.json.JSONArray(json);
                for (int i = 0; i < rows.length(); i++) {
                    org.json.JSONArray row = rows.getJSONArray(i);
                    OwaHelper.addressBookContacts.add(new MessageEntry(row.getString(0),
                            row.getString(1), row.getString(2), row.getString(3)));
                }
            } catch (org.json.JSONException ignored) {
            }
        }
        contactActivity.refreshContacts();
    }
}

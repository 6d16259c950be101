/*
 * Builds the HTML fragments that control panel pages concatenate. buildHeader opens the document
 * and body, a menu builder adds a navigation list, the caller adds its own content, and
 * buildFooter closes body and html. Each menu builder starts with every link in plain form, then a
 * switch on the selected key replaces only the matching link with a bolded copy; an unknown key
 * leaves all links plain. buildNavMenu also emits a refresh selector and script, so any page that
 * includes it can reload itself on a timer. escapeHtml is public so callers and
 * buildVideoStreamMenu can escape text before embedding it.
 */
package com.nordara.storm.cpanel.builder;

import com.nordara.storm.Config;

public class CPanelBuilder {

    /**
     * Returns everything up to and including the opening body tag, so the caller must finish the
     * page with buildFooter; the title is inserted as given.
     */
    public static String buildHeader(String title) {
        String output = "";
        output += "<!DOCTYPE html>";
        output += "<html lang=\"en\">";
        output += "  <head>";
        output += "     <title>"+title+"</title>";
        output += "     <style>";
        output += "         body {font-family: 'IBM Plex Mono', monospace;font-size: 12px}";
        output += "         ul {overflow-x: hidden; width: 100%;padding: 0; margin: 0}";
        output += "         li {display:inline-block; }";
        output += "         table {padding: 1; border-collapse: collapse;}";
        output += "         td, th {border: 1px solid;padding: 10px; margin: 0;}";
        output += "         .red {color: red;}";
        output += "         .green {color: green;}";
        output += "         select {width:145px}";
        output += "     </style>";
        // The web font is loaded from a remote font service; if it cannot be reached, the body
        // rule falls back to the generic monospace family.
        output += "     <link rel=\"preconnect\" href=\"https://fonts.googleapis.com\">";
        output += "     <link rel=\"preconnect\" href=\"https://fonts.gstatic.com\" crossorigin>";
        output += "     <link href=\"https://fonts.googleapis.com/css2?family=IBM+Plex+Mono:wght@400;600&display=swap\" rel=\"stylesheet\">";
        // Every page built on this header loads the player library script in its head, whether or
        // not the page uses it.
        output += "     <script src=\"https://cdn-scripts.stormstreaming.com/stormplayer/4-latest.min.js\"></script>\n";
        output += "  </head>";
        output += "  <body>";
        return output;
    }

    /**
     * Submenu for the applications pages; the keys "info", "list" and "create" bold the matching
     * entry, and it ends with its own hr.
     */
    public static String buildAppMenu(String selected) {
        String infoMenu = " <li><a href=\"/cpanel/applications\">[Info]</a></li>";
        String appListMenu = " <li><a href=\"/cpanel/applications/app-list\">[Application-List]</a></li>";
        String createMenu = " <li><a href=\"/cpanel/applications/create\">[Create Application]</a></li>";

        // selected must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (selected) {
            case "info":
                infoMenu = " <li><strong><a href=\"/cpanel/applications\">[Info]</a></strong></li>";
                break;
            case "list":
                appListMenu = " <li><strong><a href=\"/cpanel/applications/app-list\">[Application List]</a></strong></li>";
                break;
            case "create":
                createMenu = " <li><strong><a href=\"/cpanel/applications/create\">[Create Application]</a></strong></li>";
                break;
        }

        String output = "";
        output += "<ul>";
            output += " <li>Submenu:</li>";
            output += infoMenu;
            output += appListMenu;
            output += createMenu;
        output += "</ul>";
        output += "<hr>";
        return output;
    }

    /**
     * Top navigation for panel pages. The keys are "home", "load", "configuration",
     * "applications", "transcoding" and "license"; "load", not "server-load", bolds Server Load. A
     * null key throws NullPointerException at the switch.
     */
    public static String buildNavMenu(String selected) {
        String homeMenu = " <li><a href=\"/cpanel\">[Home]</a></li>";
        String serverLoadMenu = " <li><a href=\"/cpanel/server-load\">[Server Load]</a></li>";
        String confMenu = " <li><a href=\"/cpanel/configuration\">[Configuration]</a></li>";
        String appMenu = " <li><a href=\"/cpanel/applications\">[Applications]</a></li>";
        String transcodingMenu = " <li><a href=\"/cpanel/transcoding\">[Transcoding]</a></li>";
        String licenseMenu = " <li><a href=\"/cpanel/license\">[License]</a></li>";

        // An unmatched key such as "streams" falls through with no case taken, so no entry is
        // bold.
        switch (selected) {
            case "home":
                homeMenu = " <li><strong><a href=\"/cpanel\">[Home]</a></strong></li>";
                break;
            case "load":
                serverLoadMenu = " <li><strong><a href=\"/cpanel/server-load\">[Server Load]</a></strong></li>";
                break;
            case "configuration":
                confMenu = " <li><strong><a href=\"/cpanel/configuration\">[Configuration]</a></strong></li>";
                break;
            case "applications":
                appMenu = " <li><strong><a href=\"/cpanel/applications\">[Applications]</a></strong></li>";
                break;
            case "transcoding":
                transcodingMenu = " <li><strong><a href=\"/cpanel/transcoding\">[Transcoding]</a></strong></li>";
                break;
            case "license":
                licenseMenu = " <li><strong><a href=\"/cpanel/license\">[License]</a></strong></li>";
                break;
        }

        String output = "";
        output += "<ul>";
            output +="<li>Menu:</li>";
            output += homeMenu;
            output += serverLoadMenu;
            output += confMenu;
            output += appMenu;
            output += transcodingMenu;
            output += licenseMenu;

            // Refresh
            output += "<select style=\"float:right\" id=\"refreshSelect\" onchange=\"setRefreshRate(this.value)\">\n" +
                    "    <option value=\"5\">Refresh: 5 sec</option>\n" +
                    "    <option value=\"10\">Refresh: 10 sec</option>\n" +
                    "    <option value=\"30\">Refresh: 30 sec</option>\n" +
                    "    <option value=\"never\">Refresh never</option>\n" +
                    "</select>";

        output += "</ul>";
        // The script stores the refresh choice in a "refreshRate" cookie for 7 days with path=/,
        // so one choice applies to every panel page. On load, a stored value is written back into
        // the element with id "refreshSelect" and a reload is scheduled after rate*1000 ms; for
        // example, "10" gives 10000 ms. "never" schedules nothing. With no cookie, the select
        // shows 5 sec but no reload is scheduled until a choice is made. Assigning window.onload
        // replaces any handler set earlier on the page. A new choice cancels the reload scheduled
        // before it.
        output += "   <script>\n" +
                "        function setCookie(name, value, days) {\n" +
                "            var expires = \"\";\n" +
                "            if (days) {\n" +
                "                var date = new Date();\n" +
                "                date.setTime(date.getTime() + (days*24*60*60*1000));\n" +
                "                expires = \"; expires=\" + date.toUTCString();\n" +
                "            }\n" +
                "            document.cookie = name + \"=\" + (value || \"\")  + expires + \"; path=/\";\n" +
                "        }\n" +
                "\n" +
                "        function getCookie(name) {\n" +
                "            var nameEQ = name + \"=\";\n" +
                "            var ca = document.cookie.split(';');\n" +
                "            for(var i=0;i < ca.length;i++) {\n" +
                "                var c = ca[i];\n" +
                "                while (c.charAt(0)==' ') c = c.substring(1,c.length);\n" +
                "                if (c.indexOf(nameEQ) == 0) return c.substring(nameEQ.length,c.length);\n" +
                "            }\n" +
                "            return null;\n" +
                "        }\n" +
                "\n" +
                "        function initializeRefreshSetting() {\n" +
                "            var refreshRate = getCookie(\"refreshRate\");\n" +
                "            if(refreshRate) {\n" +
                "                document.getElementById(\"refreshSelect\").value = refreshRate;\n" +
                "                setRefreshRate(refreshRate);\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        var refreshTimer;\n" +
                "\n" +
                "        function setRefreshRate(rate) {\n" +
                "            setCookie(\"refreshRate\", rate, 7); // Zapisz wyb\u00f3r do cookie na 7 dni\n" +
                "            clearTimeout(refreshTimer);\n" +
                "            if(rate !== \"never\") {\n" +
                "                refreshTimer = setTimeout(function() {\n" +
                "                    window.location.reload();\n" +
                "                }, rate * 1000); // Ustawienie od\u015bwie\u017cania\n" +
                "            }\n" +
                "        }\n" +
                "\n" +
                "        window.onload = initializeRefreshSetting; // Inicjalizuj przy \u0142adowaniu strony\n" +
                "    </script>";
        // The script stays between the menu and this rule, so every page that includes the nav
        // menu carries it exactly once.
        output += "<hr>";
        return output;
    }

    /**
     * Submenu for one stream's pages. appName and streamName are escaped once at the start and
     * reused in every href; for example, a"b becomes a&quot;b, which the browser reads back as a"b
     * inside the attribute. selected must not be null.
     */
    public static String buildVideoStreamMenu(String appName, String streamName, String selected) {
        appName = escapeHtml(appName);
        streamName = escapeHtml(streamName);
        String infoMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"\">[Info]</a></li>";
        String metadataMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/metadata\">[Metadata]</a></li>";
        String timerangeMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/timerange\">[TimeRange]</a></li>";
        String connectionsMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/connections\">[Connections]</a></li>";
        String pushMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/push\">[Push stream]</a></li>";
        String previewMenu = " <li><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/preview\">[Preview]</a></li>";

        switch (selected) {
            case "info":
                infoMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"\">[Info]</a></strong></li>";
                break;
            case "metadata":
                metadataMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/metadata\">[Metadata]</a></strong></li>";
                break;
            case "timerange":
                timerangeMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/timerange\">[TimeRange]</a></strong></li>";
                break;
            case "connections":
                connectionsMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/connections\">[Connections]</a></strong></li>";
                break;
            case "push":
                pushMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/push\">[Push stream]</a></strong></li>";
                break;
            case "preview":
                previewMenu = " <li><strong><a href=\"/cpanel/applications/"+appName+"/streams/"+streamName+"/preview\">[Preview]</a></strong></li>";
                break;
        }

        // The output order is Info, Metadata, TimeRange, Preview, Connections, Push, which differs
        // from the order the variables are declared in.
        String output = "";
        output += "<ul>";
            output += " <li>Menu:</li>";
            output += infoMenu;
            output += metadataMenu;
            output += timerangeMenu;
            output += previewMenu;
            output += connectionsMenu;
            output += pushMenu;
        output += "</ul>";
        output += "<hr>";
        return output;
    }

    /**
     * Maps & < > " and ' to entities and passes every other character through; null becomes the
     * text "null". For example, it's <b> gives it&#39;s &lt;b&gt;.
     */
    public static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Closes the document opened by buildHeader; the server name is read from the identity
     * settings on each call and inserted as given.
     */
    public static String buildFooter() {
        String output = "";
        output += "     <p>Storm Streaming Server - 2.0.1 :: "+ Config.getIdentitySettings().getServerName()+"</p>";
        output += "  </body>";
        output += "</html>";
        return output;
    }
}

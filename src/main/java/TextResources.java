import java.io.InputStream;

/**
 * Loads one language file and fills the static text fields, arrays and composed strings from it.
 * All of these are static, so loading through any instance replaces the text seen by every caller.
 */
public final class TextResources {

    /**
     * Holds the decoded entries only while a language is loading. It is set to null once every
     * entry has been copied into a text field.
     */
    public byte[][] rawStrings;
    private String resourcePath;

    /**
     * Field textN receives entry N-1 of the file, counting from the first line after the count
     * line. Moving a line in a language file shifts every later field.
     */
    static String text1;
    static String text2;
    static String text3;
    static String text4;
    static String text5;
    static String text6;
    static String text7;
    static String text8;
    static String text9;
    static String text10;
    static String text11;
    static String text12;
    static String text13;
    static String text14;
    static String text15;
    static String text16;
    static String text17;
    static String text18;
    static String text19;
    static String text20;
    static String text21;
    static String text22;
    static String text23;
    static String text24;
    static String text25;
    static String text26;
    static String text27;
    static String text28;
    static String text29;
    static String text30;
    static String text31;
    static String text32;
    static String text33;
    static String text34;
    static String text35;
    static String text36;
    static String text37;
    static String text38;
    static String text39;
    static String text40;
    static String text41;
    static String text42;
    static String text43;
    static String text44;
    static String text45;
    static String text46;
    static String text47;
    static String text48;
    static String text49;
    static String text50;
    static String text51;
    static String text52;
    static String text53;
    static String text54;
    static String text55;
    static String text56;
    static String text57;
    static String text58;
    static String text59;
    static String text60;
    static String text61;
    static String text62;
    static String text63;
    static String text64;
    static String text65;
    static String text66;
    static String text67;
    static String text68;
    static String text69;
    static String text70;
    static String text71;
    static String text72;
    static String text73;
    static String text74;
    static String text75;
    static String text76;
    static String text77;
    static String text78;
    static String text79;
    static String text80;
    static String text81;
    static String text82;
    static String text83;
    static String text84;
    static String text85;
    static String text86;
    static String text87;
    static String text88;
    static String text89;
    static String text90;
    static String text91;
    static String text92;
    static String text93;
    static String text94;
    static String text95;
    static String text96;
    static String text97;
    static String text98;
    static String text99;
    static String text100;
    static String text101;
    static String text102;
    static String text103;
    static String text104;
    static String text105;
    static String text106;
    static String text107;
    static String text108;
    static String text109;
    static String text110;
    static String text111;
    static String text112;
    static String text113;
    static String text114;
    static String text115;
    static String text116;
    static String text117;
    static String text118;
    static String text119;
    static String text120;
    static String text121;
    static String text122;
    static String text123;
    static String text124;
    static String text125;
    static String text126;
    static String text127;
    static String text128;
    static String text129;
    static String text130;
    static String text131;
    static String text132;
    static String text133;
    static String text134;
    static String text135;
    static String text136;
    static String text137;
    static String text138;
    static String text139;
    static String text140;
    static String text141;
    static String text142;
    static String text143;
    static String text144;
    static String text145;
    static String text146;
    static String text147;
    static String text148;
    static String text149;
    static String text150;
    static String text151;
    static String text152;
    static String text153;
    static String text154;
    static String text155;
    static String text156;
    static String text157;
    static String text158;
    static String text159;
    static String text160;
    static String text161;
    static String text162;
    static String text163;
    static String text164;
    static String text165;
    static String text166;
    static String text167;
    static String text168;
    static String text169;
    static String text170;
    static String text171;
    static String text172;
    static String text173;
    static String text174;
    static String text175;
    static String text176;
    static String text177;
    static String text178;
    static String text179;
    static String text180;
    static String text181;
    static String text182;
    static String text183;
    static String text184;
    static String text185;
    static String text186;
    static String text187;
    static String text188;
    static String text189;
    static String text190;
    static String text191;
    static String text192;
    static String text193;
    static String text194;
    static String text195;
    static String text196;
    static String text197;
    static String text198;
    static String text199;
    static String text200;
    static String text201;
    static String text202;
    static String text203;
    static String text204;
    static String text205;
    static String text206;
    static String text207;
    static String text208;
    static String text209;
    static String text210;
    static String text211;
    static String text212;
    static String text213;
    static String text214;
    static String text215;
    static String text216;
    static String text217;
    static String text218;
    static String text219;
    static String text220;
    static String text221;
    static String text222;
    static String text223;
    static String text224;
    static String text225;
    static String text226;
    static String text227;
    static String text228;
    static String text229;
    static String text230;
    static String text231;
    static String text232;
    static String text233;
    static String text234;
    static String text235;
    static String text236;
    static String text237;
    static String text238;
    static String text239;
    static String text240;
    static String text241;
    static String text242;
    static String text243;
    static String text244;
    static String text245;
    static String text246;
    static String text247;
    static String text248;
    static String text249;
    static String text250;
    static String text251;
    static String text252;
    static String text253;
    static String text254;
    static String text255;
    static String text256;
    static String text257;
    static String text258;
    static String text259;
    static String text260;
    static String text261;
    static String text262;
    static String text263;
    static String text264;
    static String text265;
    static String text266;
    static String text267;
    static String text268;
    static String text269;
    static String text270;
    static String text271;
    static String text272;
    static String text273;
    static String text274;
    static String text275;
    static String text276;
    static String text277;
    static String text278;
    static String text279;
    static String text280;
    static String text281;
    static String text282;
    static String text283;
    static String text284;
    static String text285;
    static String text286;

    /**
     * Built from text fields after loading; textArray5 and textArray6 are not assigned here.
     */
    static String[] textArray0;
    static String[] textArray1;
    static String[] textArray2;
    static String[] textArray3;
    static String[] textArray4;
    static String[] textArray5;
    static String[] textArray6;
    static String[] textArray7;
    static String[] textArray8;

    /**
     * Joined from text fields after loading, so they follow whichever language was loaded last.
     */
    static String composed0;
    static String composed1;
    static String composed2;
    static String composed3;
    static String composed4;
    static String composed5;
    static String composed6;
    static String composed7;
    static String composed8;
    static String composed9;
    static String composed10;
    static String composed11;
    static String composed12;
    static String composed13;
    static String composed14;
    static String composed15;
    static String composed16;

    /**
     * Loads the language at once, so the static fields are filled as soon as an instance exists.
     */
    TextResources(byte languageIndex) {
        loadLanguage(languageIndex);
    }

    /**
     * Reads the file for the given index and rebuilds every static string and array from it.
     * Indexes 0 to 4 select English, French, Italian, German and Spanish.
     */
    public void loadLanguage(byte languageIndex) {
        // Any other index keeps the previous path. On the first load that path is still null, and
        // readEntries then clears GameScreen.running without reading anything.
        switch (languageIndex) {
            case 0:
                resourcePath = "/S60_text_english.txt";
                break;
            case 1:
                resourcePath = "/S60_text_french.txt";
                break;
            case 2:
                resourcePath = "/S60_text_italian.txt";
                break;
            case 3:
                resourcePath = "/S60_text_german.txt";
                break;
            case 4:
                resourcePath = "/S60_text_spanish.txt";
                break;
        }

        // Must run before the assignments below, because they read rawStrings.
        readEntries();
        // Entries are assigned in the order they appear in the text file
        int slot = 0;
        // Every language file must hold at least 286 entries after its count line, one for each
        // assignment below. Entries beyond the 286th are read but never used.
        text1 = new String(rawStrings[slot++]);
        text2 = new String(rawStrings[slot++]);
        text3 = new String(rawStrings[slot++]);
        text4 = new String(rawStrings[slot++]);
        text5 = new String(rawStrings[slot++]);
        text6 = new String(rawStrings[slot++]);
        text7 = new String(rawStrings[slot++]);
        text8 = new String(rawStrings[slot++]);
        text9 = new String(rawStrings[slot++]);
        text10 = new String(rawStrings[slot++]);
        text11 = new String(rawStrings[slot++]);
        text12 = new String(rawStrings[slot++]);
        text13 = new String(rawStrings[slot++]);
        text14 = new String(rawStrings[slot++]);
        text15 = new String(rawStrings[slot++]);
        text16 = new String(rawStrings[slot++]);
        text17 = new String(rawStrings[slot++]);
        text18 = new String(rawStrings[slot++]);
        text19 = new String(rawStrings[slot++]);
        text20 = new String(rawStrings[slot++]);
        text21 = new String(rawStrings[slot++]);
        text22 = new String(rawStrings[slot++]);
        text23 = new String(rawStrings[slot++]);
        text24 = new String(rawStrings[slot++]);
        text25 = new String(rawStrings[slot++]);
        text26 = new String(rawStrings[slot++]);
        text27 = new String(rawStrings[slot++]);
        text28 = new String(rawStrings[slot++]);
        text29 = new String(rawStrings[slot++]);
        text30 = new String(rawStrings[slot++]);
        text31 = new String(rawStrings[slot++]);
        text32 = new String(rawStrings[slot++]);
        text33 = new String(rawStrings[slot++]);
        text34 = new String(rawStrings[slot++]);
        text35 = new String(rawStrings[slot++]);
        text36 = new String(rawStrings[slot++]);
        text37 = new String(rawStrings[slot++]);
        text38 = new String(rawStrings[slot++]);
        text39 = new String(rawStrings[slot++]);
        text40 = new String(rawStrings[slot++]);
        text41 = new String(rawStrings[slot++]);
        text42 = new String(rawStrings[slot++]);
        text43 = new String(rawStrings[slot++]);
        text44 = new String(rawStrings[slot++]);
        text45 = new String(rawStrings[slot++]);
        text46 = new String(rawStrings[slot++]);
        text47 = new String(rawStrings[slot++]);
        text48 = new String(rawStrings[slot++]);
        text49 = new String(rawStrings[slot++]);
        text50 = new String(rawStrings[slot++]);
        text51 = new String(rawStrings[slot++]);
        text52 = new String(rawStrings[slot++]);
        text53 = new String(rawStrings[slot++]);
        text54 = new String(rawStrings[slot++]);
        text55 = new String(rawStrings[slot++]);
        text56 = new String(rawStrings[slot++]);
        text57 = new String(rawStrings[slot++]);
        text58 = new String(rawStrings[slot++]);
        text59 = new String(rawStrings[slot++]);
        text60 = new String(rawStrings[slot++]);
        text61 = new String(rawStrings[slot++]);
        text62 = new String(rawStrings[slot++]);
        text63 = new String(rawStrings[slot++]);
        text64 = new String(rawStrings[slot++]);
        text65 = new String(rawStrings[slot++]);
        text66 = new String(rawStrings[slot++]);
        text67 = new String(rawStrings[slot++]);
        text68 = new String(rawStrings[slot++]);
        text69 = new String(rawStrings[slot++]);
        text70 = new String(rawStrings[slot++]);
        text71 = new String(rawStrings[slot++]);
        text72 = new String(rawStrings[slot++]);
        text73 = new String(rawStrings[slot++]);
        text74 = new String(rawStrings[slot++]);
        text75 = new String(rawStrings[slot++]);
        text76 = new String(rawStrings[slot++]);
        text77 = new String(rawStrings[slot++]);
        text78 = new String(rawStrings[slot++]);
        text79 = new String(rawStrings[slot++]);
        text80 = new String(rawStrings[slot++]);
        text81 = new String(rawStrings[slot++]);
        text82 = new String(rawStrings[slot++]);
        text83 = new String(rawStrings[slot++]);
        text84 = new String(rawStrings[slot++]);
        text85 = new String(rawStrings[slot++]);
        text86 = new String(rawStrings[slot++]);
        text87 = new String(rawStrings[slot++]);
        text88 = new String(rawStrings[slot++]);
        text89 = new String(rawStrings[slot++]);
        text90 = new String(rawStrings[slot++]);
        text91 = new String(rawStrings[slot++]);
        text92 = new String(rawStrings[slot++]);
        text93 = new String(rawStrings[slot++]);
        text94 = new String(rawStrings[slot++]);
        text95 = new String(rawStrings[slot++]);
        text96 = new String(rawStrings[slot++]);
        text97 = new String(rawStrings[slot++]);
        text98 = new String(rawStrings[slot++]);
        text99 = new String(rawStrings[slot++]);
        text100 = new String(rawStrings[slot++]);
        text101 = new String(rawStrings[slot++]);
        text102 = new String(rawStrings[slot++]);
        text103 = new String(rawStrings[slot++]);
        text104 = new String(rawStrings[slot++]);
        text105 = new String(rawStrings[slot++]);
        text106 = new String(rawStrings[slot++]);
        text107 = new String(rawStrings[slot++]);
        text108 = new String(rawStrings[slot++]);
        text109 = new String(rawStrings[slot++]);
        text110 = new String(rawStrings[slot++]);
        text111 = new String(rawStrings[slot++]);
        text112 = new String(rawStrings[slot++]);
        text113 = new String(rawStrings[slot++]);
        text114 = new String(rawStrings[slot++]);
        text115 = new String(rawStrings[slot++]);
        text116 = new String(rawStrings[slot++]);
        text117 = new String(rawStrings[slot++]);
        text118 = new String(rawStrings[slot++]);
        text119 = new String(rawStrings[slot++]);
        text120 = new String(rawStrings[slot++]);
        text121 = new String(rawStrings[slot++]);
        text122 = new String(rawStrings[slot++]);
        text123 = new String(rawStrings[slot++]);
        text124 = new String(rawStrings[slot++]);
        text125 = new String(rawStrings[slot++]);
        text126 = new String(rawStrings[slot++]);
        text127 = new String(rawStrings[slot++]);
        text128 = new String(rawStrings[slot++]);
        text129 = new String(rawStrings[slot++]);
        text130 = new String(rawStrings[slot++]);
        text131 = new String(rawStrings[slot++]);
        text132 = new String(rawStrings[slot++]);
        text133 = new String(rawStrings[slot++]);
        text134 = new String(rawStrings[slot++]);
        text135 = new String(rawStrings[slot++]);
        text136 = new String(rawStrings[slot++]);
        text137 = new String(rawStrings[slot++]);
        text138 = new String(rawStrings[slot++]);
        text139 = new String(rawStrings[slot++]);
        text140 = new String(rawStrings[slot++]);
        text141 = new String(rawStrings[slot++]);
        text142 = new String(rawStrings[slot++]);
        text143 = new String(rawStrings[slot++]);
        text144 = new String(rawStrings[slot++]);
        text145 = new String(rawStrings[slot++]);
        text146 = new String(rawStrings[slot++]);
        text147 = new String(rawStrings[slot++]);
        text148 = new String(rawStrings[slot++]);
        text149 = new String(rawStrings[slot++]);
        text150 = new String(rawStrings[slot++]);
        text151 = new String(rawStrings[slot++]);
        text152 = new String(rawStrings[slot++]);
        text153 = new String(rawStrings[slot++]);
        text154 = new String(rawStrings[slot++]);
        text155 = new String(rawStrings[slot++]);
        text156 = new String(rawStrings[slot++]);
        text157 = new String(rawStrings[slot++]);
        text158 = new String(rawStrings[slot++]);
        text159 = new String(rawStrings[slot++]);
        text160 = new String(rawStrings[slot++]);
        text161 = new String(rawStrings[slot++]);
        text162 = new String(rawStrings[slot++]);
        text163 = new String(rawStrings[slot++]);
        text164 = new String(rawStrings[slot++]);
        text165 = new String(rawStrings[slot++]);
        text166 = new String(rawStrings[slot++]);
        text167 = new String(rawStrings[slot++]);
        text168 = new String(rawStrings[slot++]);
        text169 = new String(rawStrings[slot++]);
        text170 = new String(rawStrings[slot++]);
        text171 = new String(rawStrings[slot++]);
        text172 = new String(rawStrings[slot++]);
        text173 = new String(rawStrings[slot++]);
        text174 = new String(rawStrings[slot++]);
        text175 = new String(rawStrings[slot++]);
        text176 = new String(rawStrings[slot++]);
        text177 = new String(rawStrings[slot++]);
        text178 = new String(rawStrings[slot++]);
        text179 = new String(rawStrings[slot++]);
        text180 = new String(rawStrings[slot++]);
        text181 = new String(rawStrings[slot++]);
        text182 = new String(rawStrings[slot++]);
        text183 = new String(rawStrings[slot++]);
        text184 = new String(rawStrings[slot++]);
        text185 = new String(rawStrings[slot++]);
        text186 = new String(rawStrings[slot++]);
        text187 = new String(rawStrings[slot++]);
        text188 = new String(rawStrings[slot++]);
        text189 = new String(rawStrings[slot++]);
        text190 = new String(rawStrings[slot++]);
        text191 = new String(rawStrings[slot++]);
        text192 = new String(rawStrings[slot++]);
        text193 = new String(rawStrings[slot++]);
        text194 = new String(rawStrings[slot++]);
        text195 = new String(rawStrings[slot++]);
        text196 = new String(rawStrings[slot++]);
        text197 = new String(rawStrings[slot++]);
        text198 = new String(rawStrings[slot++]);
        text199 = new String(rawStrings[slot++]);
        text200 = new String(rawStrings[slot++]);
        text201 = new String(rawStrings[slot++]);
        text202 = new String(rawStrings[slot++]);
        text203 = new String(rawStrings[slot++]);
        text204 = new String(rawStrings[slot++]);
        text205 = new String(rawStrings[slot++]);
        text206 = new String(rawStrings[slot++]);
        text207 = new String(rawStrings[slot++]);
        text208 = new String(rawStrings[slot++]);
        text209 = new String(rawStrings[slot++]);
        text210 = new String(rawStrings[slot++]);
        text211 = new String(rawStrings[slot++]);
        text212 = new String(rawStrings[slot++]);
        text213 = new String(rawStrings[slot++]);
        text214 = new String(rawStrings[slot++]);
        text215 = new String(rawStrings[slot++]);
        text216 = new String(rawStrings[slot++]);
        text217 = new String(rawStrings[slot++]);
        text218 = new String(rawStrings[slot++]);
        text219 = new String(rawStrings[slot++]);
        text220 = new String(rawStrings[slot++]);
        text221 = new String(rawStrings[slot++]);
        text222 = new String(rawStrings[slot++]);
        text223 = new String(rawStrings[slot++]);
        text224 = new String(rawStrings[slot++]);
        text225 = new String(rawStrings[slot++]);
        text226 = new String(rawStrings[slot++]);
        text227 = new String(rawStrings[slot++]);
        text228 = new String(rawStrings[slot++]);
        text229 = new String(rawStrings[slot++]);
        text230 = new String(rawStrings[slot++]);
        text231 = new String(rawStrings[slot++]);
        text232 = new String(rawStrings[slot++]);
        text233 = new String(rawStrings[slot++]);
        text234 = new String(rawStrings[slot++]);
        text235 = new String(rawStrings[slot++]);
        text236 = new String(rawStrings[slot++]);
        text237 = new String(rawStrings[slot++]);
        text238 = new String(rawStrings[slot++]);
        text239 = new String(rawStrings[slot++]);
        text240 = new String(rawStrings[slot++]);
        text241 = new String(rawStrings[slot++]);
        text242 = new String(rawStrings[slot++]);
        text243 = new String(rawStrings[slot++]);
        text244 = new String(rawStrings[slot++]);
        text245 = new String(rawStrings[slot++]);
        text246 = new String(rawStrings[slot++]);
        text247 = new String(rawStrings[slot++]);
        text248 = new String(rawStrings[slot++]);
        text249 = new String(rawStrings[slot++]);
        text250 = new String(rawStrings[slot++]);
        text251 = new String(rawStrings[slot++]);
        text252 = new String(rawStrings[slot++]);
        text253 = new String(rawStrings[slot++]);
        text254 = new String(rawStrings[slot++]);
        text255 = new String(rawStrings[slot++]);
        text256 = new String(rawStrings[slot++]);
        text257 = new String(rawStrings[slot++]);
        text258 = new String(rawStrings[slot++]);
        text259 = new String(rawStrings[slot++]);
        text260 = new String(rawStrings[slot++]);
        text261 = new String(rawStrings[slot++]);
        text262 = new String(rawStrings[slot++]);
        text263 = new String(rawStrings[slot++]);
        text264 = new String(rawStrings[slot++]);
        text265 = new String(rawStrings[slot++]);
        text266 = new String(rawStrings[slot++]);
        text267 = new String(rawStrings[slot++]);
        text268 = new String(rawStrings[slot++]);
        text269 = new String(rawStrings[slot++]);
        text270 = new String(rawStrings[slot++]);
        text271 = new String(rawStrings[slot++]);
        text272 = new String(rawStrings[slot++]);
        text273 = new String(rawStrings[slot++]);
        text274 = new String(rawStrings[slot++]);
        text275 = new String(rawStrings[slot++]);
        text276 = new String(rawStrings[slot++]);
        text277 = new String(rawStrings[slot++]);
        text278 = new String(rawStrings[slot++]);
        text279 = new String(rawStrings[slot++]);
        text280 = new String(rawStrings[slot++]);
        text281 = new String(rawStrings[slot++]);
        text282 = new String(rawStrings[slot++]);
        text283 = new String(rawStrings[slot++]);
        text284 = new String(rawStrings[slot++]);
        text285 = new String(rawStrings[slot++]);
        text286 = new String(rawStrings[slot++]);

        // The byte arrays are dropped once each has become a String, so only the String copies
        // remain.
        rawStrings = null;
        System.gc();

        // With text6 "game over" and text32 "well done", the result is "GAME OVER well done!".
        composed0 = new StringBuffer().append(text6.toUpperCase()).append(" ").append(text32).append("!").toString();
        composed1 = new StringBuffer().append(text84).append(" ").append(text85).toString();
        composed2 = new StringBuffer().append(text86).append(" ").append(text23).toString();
        composed3 = new StringBuffer().append(text84).append(" ").append(text87).toString();
        // Four entries joined by single spaces, in the order 93, 66, 94, 49.
        composed4 = new StringBuffer().append(text93).append(" ").append(text66).append(" ").append(text94).append(" ").append(text49).toString();
        composed5 = new StringBuffer().append(text66.toUpperCase()).append(" ").append(text38.toUpperCase()).toString();
        // With text49 "level" and text70 "easy", the result is "LEVEL (EASY)". composed7 has the
        // same shape but uses text71.
        composed6 = new StringBuffer().append(text49.toUpperCase()).append(" (").append(text70.toUpperCase()).append(")").toString();
        composed7 = new StringBuffer().append(text49.toUpperCase()).append(" (").append(text71.toUpperCase()).append(")").toString();

        // Each element is a heading entry, a blank line, then fixed names with one per line. The
        // last two elements take their body from text192 and text193.
        textArray2 = new String[]{
            new StringBuffer().append(text103).append(" \n\nAlex Morgan \nSam Carter").toString(),
            new StringBuffer().append(text104).append(" \n\nSam Carter \nChris Lane \nPat Reed").toString(),
            new StringBuffer().append(text105).append(" \n\nJordan Blake \nTaylor Quinn").toString(),
            new StringBuffer().append(text106).append(" \n\nRobin Hale \nAlex Morgan").toString(),
            new StringBuffer().append(text107).append(" \n\nNorthwind Games QA Team \nCasey Frost").toString(),
            new StringBuffer().append(text108).append(" \n\nNorthwind Games \nBluestone Studios").toString(),
            new StringBuffer().append(text101).append(" \n\n").append(text192).toString(),
            new StringBuffer().append(text109).append(" \n\n").append(text193).toString()
        };

        textArray3 = new String[]{text215, text216};
        textArray4 = new String[]{text217, text218, text219, text220, text221, text222};

        // composed8 and composed9 are shared prefixes: a heading, a colon and the first "- "
        // bullet. They must be built before composed11 to composed16.
        composed8 = new StringBuffer().append(text117).append(": \n- ").toString();
        composed9 = new StringBuffer().append(" \n\n").append(text118).append(": \n- ").toString();
        // An alias of text228. It must be set before composed16, which appends it.
        composed10 = text228;
        // With headings H1 and H2 this gives "H1: \n- A \n\nH2: \n- B \n- C", where A is text223,
        // B is text224 and C is text225.
        composed11 = new StringBuffer().append(composed8).append(text223).append(composed9).append(text224).append(" \n- ").append(text225).toString();
        composed12 = new StringBuffer().append(composed8).append(text226).append(composed9).append(text227).toString();
        composed13 = new StringBuffer().append(composed8).append(text228).append(composed9).append(text229).append(" \n- ").append(text230).append(" \n- ").append(text231).toString();
        composed14 = new StringBuffer().append(composed8).append(text232).append(composed9).append(text233).append(" \n- ").append(text234).toString();
        composed15 = new StringBuffer().append(composed8).append(text235).append(composed9).append(text236).append(" \n- ").append(text236).append(" \n- ").append(text236).toString();
        composed16 = new StringBuffer().append(composed8).append(text237).append(composed9).append(composed10).append(" \n- ").append(text238).toString();

        // Element i is composed(11 + i), so the order of this array fixes which text each position
        // shows.
        textArray1 = new String[]{composed11, composed12, composed13, composed14, composed15, composed16};

        // Elements 2 and 8 join two entries with a space. Element 1 and element 2 both contain
        // text129.
        textArray0 = new String[]{
            text146,
            text129,
            new StringBuffer().append(text128).append(" ").append(text129).toString(),
            text147,
            text148,
            text149,
            text278,
            text279,
            new StringBuffer().append(text276).append(" ").append(text277).toString()
        };

        textArray7 = new String[]{text265, text266, text267};
        // Each element is text196, a colon, a blank line, then one of text268 to text270, in that
        // order.
        textArray8 = new String[]{
            new StringBuffer().append(text196).append(": \n\n").append(text268).toString(),
            new StringBuffer().append(text196).append(": \n\n").append(text269).toString(),
            new StringBuffer().append(text196).append(": \n\n").append(text270).toString()
        };
    }

    /**
     * Reads the CR-terminated lines of the language file. The first line holds
     * the number of entries; each following line is one entry, with "\n"
     * escapes turned into line feeds.
     */
    public void readEntries() {
        // Without a path, GameScreen.running is cleared and rawStrings stays as it was.
        if (resourcePath == null) {
            GameScreen.running = false;
            return;
        }

        // The same handling applies when the named resource is not found.
        InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
        if (resourceStream == null) {
            GameScreen.running = false;
            return;
        }

        // A line is cut out only once its CR is inside this buffer. Each line, together with any
        // carried-over tail, must therefore fit in 500 bytes.
        int bufferSize = 500;
        byte[] buffer = new byte[bufferSize];
        int pending = 0;
        // Number of bytes from an unfinished line that already sit at the front of the buffer. The
        // next read fills the buffer after them.
        int carryOver = 0;
        int stringIndex = 0;
        int cr = 13;
        int lf = 10;
        int totalStrings = 0;
        int prevEscaped = 0;
        int progressStep = 0;
        int progressAccum = 0;
        boolean loop = true;

        Mid.gameScreen.showMessage("", (byte) 11);

        try {
            while (loop) {
                resourceStream.read(buffer, carryOver, buffer.length - carryOver);
                // The -1 start makes a line that begins at index 0 measure correctly. A CR at
                // index 3 gives rawLen 3 - (-1) - 1 = 3, covering bytes 0 to 2.
                int entryStart = -1;

                for (int i = 0; i < buffer.length; i++) {
                    byte c = buffer[i];
                    // A LF at index 0 means the CR ended the previous buffer, so its LF was never
                    // skipped. Treating index 0 as the separator makes the next line start at
                    // index 1.
                    if ((i == 0) && (c == lf)) {
                        entryStart = 0;
                    } else if (c == cr) {
                        // entryStart points at the separator before this line. With
                        // "12\r\nAB\r\n", the second CR at 6 and the LF at 3 give rawLen 6 - 3 - 1
                        // = 2.
                        int rawLen = i - entryStart - 1;
                        entryStart = i;
                        byte[] rawEntry = new byte[rawLen];
                        int removed = 0;
                        // A backslash is dropped and the byte after it is kept. That byte becomes
                        // a line feed when it is 'n'. "a\nb" (4 bytes) becomes 'a', LF, 'b' (3
                        // bytes), with removed equal to 1.
                        for (int j = 0; j < rawLen; j++) {
                            byte b = buffer[entryStart - rawLen + j];
                            if (prevEscaped == 0) {
                                if (b == '\\') {
                                    prevEscaped = 1;
                                }
                            } else {
                                if (b == 'n') {
                                    b = 10;
                                }
                                prevEscaped = 0;
                                removed++;
                            }
                            if (prevEscaped == 0) {
                                rawEntry[j - removed] = b;
                            }
                        }
                        byte[] finalEntry;
                        // The array is trimmed only when backslashes were dropped; otherwise it is
                        // used as it is.
                        if (removed > 0) {
                            finalEntry = new byte[rawLen - removed];
                            for (int j = 0; j < finalEntry.length; j++) {
                                finalEntry[j] = rawEntry[j];
                            }
                        } else {
                            finalEntry = rawEntry;
                        }

                        // The first line is the entry count, decoded as ISO-8859-1 decimal digits.
                        // A non-numeric count throws and ends the read silently. A count of 0
                        // keeps totalStrings at 0, so the next line is taken as the count again.
                        if (totalStrings == 0) {
                            String countStr = new String(finalEntry, "ISO8859_1");
                            totalStrings = Integer.parseInt(countStr);
                            rawStrings = new byte[totalStrings][];
                            // With 290 entries the step is 29, which gives ten progress advances
                            // during reading. Below 10 entries the step is 0, and the check below
                            // never matches because progressAccum is at least 1 there.
                            progressStep = totalStrings / 10;
                            progressAccum = 0;
                        } else {
                            rawStrings[stringIndex] = new byte[rawLen];
                            rawStrings[stringIndex] = finalEntry;
                            stringIndex++;
                            progressAccum++;
                            if (progressAccum == progressStep) {
                                progressAccum = 0;
                                Mid.gameScreen.advanceProgress();
                            }
                            // Reading stops after exactly totalStrings entries, even when the file
                            // goes on.
                            if (stringIndex > totalStrings - 1) {
                                loop = false;
                                break;
                            }
                        }
                        // skip the LF that follows the CR
                        i++;
                        entryStart = i;
                    } else if (c == -1) {
                        loop = false;
                        break;
                    }
                }

                if (loop) {
                    // move the unfinished line to the front of a fresh buffer
                    pending = buffer.length - 1 - entryStart;
                    // When pending is 0 or -1, nothing is carried over. -1 happens when the
                    // skipped LF index runs one past the end of the buffer.
                    if (pending > 0) {
                        byte[] remainder = new byte[pending];
                        for (int j = 0; j < pending; j++) {
                            remainder[j] = buffer[buffer.length - 1 - pending + 1 + j];
                        }
                        // A new zeroed buffer is used, so bytes from the last read cannot be
                        // mistaken for data.
                        buffer = new byte[500];
                        for (int j = 0; j < pending; j++) {
                            buffer[j] = remainder[j];
                        }
                        carryOver = pending;
                    } else {
                        carryOver = 0;
                        buffer = new byte[500];
                    }
                }
            }
        } catch (Throwable t) {
        }

        // Reached after success, early stop or any failure inside the try, so the final progress
        // step always runs. After a failure, rawStrings may be only partly filled.
        System.gc();
        Mid.gameScreen.advanceProgress();
    }
}

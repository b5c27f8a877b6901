/*
 * Loads one language's text file from the application's resources into static String fields, then
 * builds combined strings and arrays from those fields. loadLanguage picks a resource path from a
 * language index and calls readEntries, which splits the file into unescaped byte arrays in
 * rawStrings. loadLanguage then copies those arrays into the static fields in file order, drops
 * rawStrings, and composes the derived texts, whose parts must already be assigned. While reading,
 * readEntries reports progress to Mid.gameScreen, and it sets GameScreen.running to false when no
 * file can be opened. All the text is static, so every instance and caller shares the one set
 * loaded last.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * The instance holds only the working state of a load, rawStrings and resourcePath, while every
 * loaded or composed text is a static field replaced as a whole by each call to loadLanguage.
 */
public final class TextResources {

    /**
     * Holds one byte array per file line after the count line, with escapes already resolved, so
     * index 0 is the first entry. readEntries fills it and loadLanguage copies it out and then
     * sets it to null, so it only holds data during a load.
     */
    public byte[][] rawStrings;
    /**
     * Set by loadLanguage from the language index. It stays null until an index from 0 to 4 has
     * been given, and readEntries stops the game when it finds it null.
     */
    private String resourcePath;

    /**
     * The fields below receive the entries in file order (textN is entry N-1), counting from the
     * first line after the count line. Moving a line in a language file shifts every later field.
     */
    static String ok;
    static String yes;
    static String no;
    static String back;
    static String select;
    static String gameOver;
    static String next;
    static String done;
    static String continueLabel;
    static String start;
    static String exit;
    static String mainMenu;
    static String play;
    static String options;
    static String help;
    static String credits;
    static String exitConfirmText;
    static String introText;
    static String welcomeTitle;
    static String welcomeText;
    static String soundLabel;
    static String soundPromptText;
    static String battle;
    static String soundPromptQuestion;
    static String effectsLabel;
    static String playerNameLabel;
    static String language;
    static String on;
    static String off;
    static String enterName;
    static String namePrompt;
    static String wellDone;
    static String nameHint;
    static String invalidNameTitle;
    static String invalidNameText;
    static String supportText;
    static String versionLabel;
    static String menu;
    static String selectMode;
    static String newLabel;
    static String campaign;
    static String custom;
    static String resetCampaignTitle;
    static String resetCampaignText;
    static String storyTitle;
    static String campaignMap;
    static String briefing;
    static String battleMode;
    static String level;
    static String normal;
    static String fast;
    static String side;
    static String allies;
    static String axis;
    static String lockedTitle;
    static String lockedText;
    static String army;
    static String units;
    static String emptySlot;
    static String clearSlot;
    static String selectedLabel;
    static String depleted;
    static String selectHint;
    static String deploy;
    static String deployIncompleteText;
    static String game;
    static String noUnitsTitle;
    static String noUnitsText;
    static String deployHelpTitle;
    static String easy;
    static String hard;
    static String deployHelpText;
    static String reinforcements;
    static String loadingTitle;
    static String waitTitle;
    static String waitText;
    static String loadingGraphicsText;
    static String loadingLevelText;
    static String loadingMenuText;
    static String loadingProgressLabel;
    static String loadingText;
    static String resume;
    static String unitGuide;
    static String retry;
    static String mission;
    static String quick;
    static String tutorial;
    static String quit;
    static String quitGameText;
    static String missionResult;
    static String resultLabel;
    static String victory;
    static String choose;
    static String difficulty;
    static String defeat;
    static String turnsLabel;
    static String scoreLabel;
    static String rankLabel;
    static String tutorialResult;
    static String highScoreTitle;
    static String copyrightHeading;
    static String highScoreText;
    static String designHeading;
    static String programmingHeading;
    static String graphicsHeading;
    static String soundHeading;
    static String testingHeading;
    static String studiosHeading;
    static String thanksHeading;
    static String campaignCompleteTitle;
    static String unlockTitle;
    static String unlockText;
    static String tutorialHint;
    static String endTurnText;
    static String endTurnPopupText;
    static String enemyLabel;
    static String strongAgainst;
    static String weakAgainst;
    static String turnLabel;
    static String missionStartText;
    static String chooseDestinationText;
    static String chooseCommandText;
    static String chooseTargetHint;
    static String chooseDirectionHint;
    static String unitDoneText;
    static String noTargetText;
    static String outOfRangeText;
    static String moveAnd;
    static String attack;
    static String tileOccupiedText;
    static String actionCancelledText;
    static String airstrikeCancelledText;
    static String ambushSetText;
    static String unitPickedText;
    static String unitPlacedText;
    static String unitsSwappedText;
    static String objectiveLabel;
    static String outOfMemoryTitle;
    static String outOfMemoryText;
    static String objectiveTitle;
    static String captureText;
    static String capturedText;
    static String destroyText;
    static String destroyedText;
    static String allText;
    static String move;
    static String suppress;
    static String hold;
    static String cancel;
    static String enemiesText;
    static String unitText;
    static String completeText;
    static String targetText;
    static String airstrikeAvailableText;
    static String bonusText;
    static String alliedRank1;
    static String alliedRank2;
    static String alliedRank3;
    static String alliedRank4;
    static String alliedRank5;
    static String axisRank1;
    static String axisRank2;
    static String axisRank3;
    static String axisRank4;
    static String axisRank5;
    static String houseName;
    static String craterName;
    static String treesName;
    static String hedgeName;
    static String deadCowName;
    static String cafeName;
    static String churchName;
    static String townHallName;
    static String fountainName;
    static String factoryName;
    static String supplyDepotName;
    static String flakGunName;
    static String tankTrapsName;
    static String pillboxName;
    static String sandbagsName;
    static String supplyCratesName;
    static String name0;
    static String name1;
    static String name2;
    static String name3;
    static String name4;
    static String name5;
    static String name6;
    static String name7;
    static String name8;
    static String name9;
    static String rightsReservedText;
    static String thanksText;
    static String description0;
    static String description1;
    static String effectHeading;
    static String missionDescription0;
    static String missionDescription1;
    static String missionDescription2;
    static String missionDescription3;
    static String missionDescription4;
    static String missionDescription5;
    static String levelName0;
    static String levelName1;
    static String levelName2;
    static String levelName3;
    static String levelName4;
    static String levelName5;
    static String description2;
    static String description3;
    static String description4;
    static String description5;
    static String description6;
    static String description7;
    static String storyPage0;
    static String storyPage1;
    static String missionBriefing0;
    static String missionBriefing1;
    static String missionBriefing2;
    static String missionBriefing3;
    static String missionBriefing4;
    static String missionBriefing5;
    /**
     * text223 through text238 are the bullet texts that loadLanguage places after
     * strongAgainstPrefix and weakAgainstPrefix to build strengthPage0 through strengthPage5.
     */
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
    static String helpTopic1;
    static String helpTopic2;
    static String helpTopic3;
    static String helpTopic4;
    static String helpTopic5;
    static String helpTopic6;
    static String helpTopic7;
    static String helpTopic8;
    static String helpTopic9;
    static String helpTopic10;
    static String helpTopic11;
    static String helpTopic12;
    static String helpTopic13;
    static String helpText1;
    static String helpText2;
    static String helpText3;
    static String helpText4;
    static String helpText5;
    static String helpText6;
    static String helpText7;
    static String helpText8;
    static String helpText9;
    static String helpText10;
    static String helpText11;
    static String helpText12;
    static String helpText13;
    static String airstrikeName;
    static String rifleSquadName;
    static String tankName;
    static String airstrikeEffect;
    static String rifleSquadEffect;
    static String tankEffect;
    static String description8;
    static String description9;
    static String endTurnHint;
    static String moraleWord;
    static String winHint;
    static String set;
    static String ambush;
    static String airstrike;
    static String rest;
    static String loseHint;
    static String text281;
    static String text282;
    static String text283;
    static String text284;
    static String text285;
    static String text286;

    /**
     * Built from text fields after loading. nameList and descriptionList are built by
     * GameScreen.startGame.
     */
    static String[] commandNames;
    static String[] strengthPages;
    static String[] creditLines;
    static String[] storyPages;
    static String[] missionBriefings;
    static String[] helpTopics;
    static String[] helpTexts;
    /**
     * Index 0 is the airstrike, 1 the rifle squad and 2 the tank, the same order as
     * reinforcementTexts, so one index selects both a name and its effect page.
     */
    static String[] reinforcementNames;
    static String[] reinforcementTexts;
    static String[] missionDescriptions;
    static String[] nameList;
    static String[] descriptionList;

    /**
     * This field and the ones below are composed at the end of loadLanguage from entries loaded
     * earlier, so they follow the language of the last load. Reading them before any load gives
     * null.
     */
    static String campaignCompleteText;
    static String retryMission;
    static String quickBattle;
    static String retryTutorial;
    static String difficultyPrompt;
    static String gameMenuTitle;
    static String easyLevelText;
    static String hardLevelText;
    static String strongAgainstPrefix;
    static String weakAgainstPrefix;
    static String composed10;
    static String strengthPage0;
    static String strengthPage1;
    static String strengthPage2;
    static String strengthPage3;
    static String strengthPage4;
    static String strengthPage5;

    /**
     * Loads the given language at once, so the static text is filled or replaced before the
     * constructor returns.
     */
    TextResources(byte languageIndex) {
        loadLanguage(languageIndex);
    }

    /**
     * Runs in three stages in a fixed order: choose the path, read the raw entries, copy them into
     * fields, then compose. Each composed string reads fields assigned earlier, so moving a
     * composition above the copying stage would read null or the previous language's text.
     */
    public void loadLanguage(byte languageIndex) {
        // Indexes 0 to 4 pick English, French, Italian, German and Spanish. Any other value leaves
        // resourcePath unchanged, so a later call reloads the previous file, and a fresh instance
        // keeps null, which makes readEntries end the game.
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

        // After this call rawStrings holds the entries in file order. Each copy below uses slot++,
        // so the field order here must match the line order of every language file.
        readEntries();
        // Entries are assigned in the order they appear in the text file
        int slot = 0;
        // Slots 0 through 285 are read in turn (ok is slot 0, text286 is slot 285). The count line
        // must therefore declare at least 286 entries and the file must supply all of them,
        // because a slot left null makes new String throw. Entries past 285 are read and then
        // ignored. Each new String(byte[]) decodes with the platform default encoding, while the
        // count line is decoded as ISO-8859-1.
        ok = new String(rawStrings[slot++]);
        yes = new String(rawStrings[slot++]);
        no = new String(rawStrings[slot++]);
        back = new String(rawStrings[slot++]);
        select = new String(rawStrings[slot++]);
        gameOver = new String(rawStrings[slot++]);
        next = new String(rawStrings[slot++]);
        done = new String(rawStrings[slot++]);
        continueLabel = new String(rawStrings[slot++]);
        start = new String(rawStrings[slot++]);
        exit = new String(rawStrings[slot++]);
        mainMenu = new String(rawStrings[slot++]);
        play = new String(rawStrings[slot++]);
        options = new String(rawStrings[slot++]);
        help = new String(rawStrings[slot++]);
        credits = new String(rawStrings[slot++]);
        exitConfirmText = new String(rawStrings[slot++]);
        introText = new String(rawStrings[slot++]);
        welcomeTitle = new String(rawStrings[slot++]);
        welcomeText = new String(rawStrings[slot++]);
        soundLabel = new String(rawStrings[slot++]);
        soundPromptText = new String(rawStrings[slot++]);
        battle = new String(rawStrings[slot++]);
        soundPromptQuestion = new String(rawStrings[slot++]);
        effectsLabel = new String(rawStrings[slot++]);
        playerNameLabel = new String(rawStrings[slot++]);
        language = new String(rawStrings[slot++]);
        on = new String(rawStrings[slot++]);
        off = new String(rawStrings[slot++]);
        enterName = new String(rawStrings[slot++]);
        namePrompt = new String(rawStrings[slot++]);
        wellDone = new String(rawStrings[slot++]);
        nameHint = new String(rawStrings[slot++]);
        invalidNameTitle = new String(rawStrings[slot++]);
        invalidNameText = new String(rawStrings[slot++]);
        supportText = new String(rawStrings[slot++]);
        versionLabel = new String(rawStrings[slot++]);
        menu = new String(rawStrings[slot++]);
        selectMode = new String(rawStrings[slot++]);
        newLabel = new String(rawStrings[slot++]);
        campaign = new String(rawStrings[slot++]);
        custom = new String(rawStrings[slot++]);
        resetCampaignTitle = new String(rawStrings[slot++]);
        resetCampaignText = new String(rawStrings[slot++]);
        storyTitle = new String(rawStrings[slot++]);
        campaignMap = new String(rawStrings[slot++]);
        briefing = new String(rawStrings[slot++]);
        battleMode = new String(rawStrings[slot++]);
        level = new String(rawStrings[slot++]);
        normal = new String(rawStrings[slot++]);
        fast = new String(rawStrings[slot++]);
        side = new String(rawStrings[slot++]);
        allies = new String(rawStrings[slot++]);
        axis = new String(rawStrings[slot++]);
        lockedTitle = new String(rawStrings[slot++]);
        lockedText = new String(rawStrings[slot++]);
        army = new String(rawStrings[slot++]);
        units = new String(rawStrings[slot++]);
        emptySlot = new String(rawStrings[slot++]);
        clearSlot = new String(rawStrings[slot++]);
        selectedLabel = new String(rawStrings[slot++]);
        depleted = new String(rawStrings[slot++]);
        selectHint = new String(rawStrings[slot++]);
        deploy = new String(rawStrings[slot++]);
        deployIncompleteText = new String(rawStrings[slot++]);
        game = new String(rawStrings[slot++]);
        noUnitsTitle = new String(rawStrings[slot++]);
        noUnitsText = new String(rawStrings[slot++]);
        deployHelpTitle = new String(rawStrings[slot++]);
        easy = new String(rawStrings[slot++]);
        hard = new String(rawStrings[slot++]);
        deployHelpText = new String(rawStrings[slot++]);
        reinforcements = new String(rawStrings[slot++]);
        loadingTitle = new String(rawStrings[slot++]);
        waitTitle = new String(rawStrings[slot++]);
        waitText = new String(rawStrings[slot++]);
        loadingGraphicsText = new String(rawStrings[slot++]);
        loadingLevelText = new String(rawStrings[slot++]);
        loadingMenuText = new String(rawStrings[slot++]);
        loadingProgressLabel = new String(rawStrings[slot++]);
        loadingText = new String(rawStrings[slot++]);
        resume = new String(rawStrings[slot++]);
        unitGuide = new String(rawStrings[slot++]);
        retry = new String(rawStrings[slot++]);
        mission = new String(rawStrings[slot++]);
        quick = new String(rawStrings[slot++]);
        tutorial = new String(rawStrings[slot++]);
        quit = new String(rawStrings[slot++]);
        quitGameText = new String(rawStrings[slot++]);
        missionResult = new String(rawStrings[slot++]);
        resultLabel = new String(rawStrings[slot++]);
        victory = new String(rawStrings[slot++]);
        choose = new String(rawStrings[slot++]);
        difficulty = new String(rawStrings[slot++]);
        defeat = new String(rawStrings[slot++]);
        turnsLabel = new String(rawStrings[slot++]);
        scoreLabel = new String(rawStrings[slot++]);
        rankLabel = new String(rawStrings[slot++]);
        tutorialResult = new String(rawStrings[slot++]);
        highScoreTitle = new String(rawStrings[slot++]);
        copyrightHeading = new String(rawStrings[slot++]);
        highScoreText = new String(rawStrings[slot++]);
        designHeading = new String(rawStrings[slot++]);
        programmingHeading = new String(rawStrings[slot++]);
        graphicsHeading = new String(rawStrings[slot++]);
        soundHeading = new String(rawStrings[slot++]);
        testingHeading = new String(rawStrings[slot++]);
        studiosHeading = new String(rawStrings[slot++]);
        thanksHeading = new String(rawStrings[slot++]);
        campaignCompleteTitle = new String(rawStrings[slot++]);
        unlockTitle = new String(rawStrings[slot++]);
        unlockText = new String(rawStrings[slot++]);
        tutorialHint = new String(rawStrings[slot++]);
        endTurnText = new String(rawStrings[slot++]);
        endTurnPopupText = new String(rawStrings[slot++]);
        enemyLabel = new String(rawStrings[slot++]);
        strongAgainst = new String(rawStrings[slot++]);
        weakAgainst = new String(rawStrings[slot++]);
        turnLabel = new String(rawStrings[slot++]);
        missionStartText = new String(rawStrings[slot++]);
        chooseDestinationText = new String(rawStrings[slot++]);
        chooseCommandText = new String(rawStrings[slot++]);
        chooseTargetHint = new String(rawStrings[slot++]);
        chooseDirectionHint = new String(rawStrings[slot++]);
        unitDoneText = new String(rawStrings[slot++]);
        noTargetText = new String(rawStrings[slot++]);
        outOfRangeText = new String(rawStrings[slot++]);
        moveAnd = new String(rawStrings[slot++]);
        attack = new String(rawStrings[slot++]);
        tileOccupiedText = new String(rawStrings[slot++]);
        actionCancelledText = new String(rawStrings[slot++]);
        airstrikeCancelledText = new String(rawStrings[slot++]);
        ambushSetText = new String(rawStrings[slot++]);
        unitPickedText = new String(rawStrings[slot++]);
        unitPlacedText = new String(rawStrings[slot++]);
        unitsSwappedText = new String(rawStrings[slot++]);
        objectiveLabel = new String(rawStrings[slot++]);
        outOfMemoryTitle = new String(rawStrings[slot++]);
        outOfMemoryText = new String(rawStrings[slot++]);
        objectiveTitle = new String(rawStrings[slot++]);
        captureText = new String(rawStrings[slot++]);
        capturedText = new String(rawStrings[slot++]);
        destroyText = new String(rawStrings[slot++]);
        destroyedText = new String(rawStrings[slot++]);
        allText = new String(rawStrings[slot++]);
        move = new String(rawStrings[slot++]);
        suppress = new String(rawStrings[slot++]);
        hold = new String(rawStrings[slot++]);
        cancel = new String(rawStrings[slot++]);
        enemiesText = new String(rawStrings[slot++]);
        unitText = new String(rawStrings[slot++]);
        completeText = new String(rawStrings[slot++]);
        targetText = new String(rawStrings[slot++]);
        airstrikeAvailableText = new String(rawStrings[slot++]);
        bonusText = new String(rawStrings[slot++]);
        alliedRank1 = new String(rawStrings[slot++]);
        alliedRank2 = new String(rawStrings[slot++]);
        alliedRank3 = new String(rawStrings[slot++]);
        alliedRank4 = new String(rawStrings[slot++]);
        alliedRank5 = new String(rawStrings[slot++]);
        axisRank1 = new String(rawStrings[slot++]);
        axisRank2 = new String(rawStrings[slot++]);
        axisRank3 = new String(rawStrings[slot++]);
        axisRank4 = new String(rawStrings[slot++]);
        axisRank5 = new String(rawStrings[slot++]);
        houseName = new String(rawStrings[slot++]);
        craterName = new String(rawStrings[slot++]);
        treesName = new String(rawStrings[slot++]);
        hedgeName = new String(rawStrings[slot++]);
        deadCowName = new String(rawStrings[slot++]);
        cafeName = new String(rawStrings[slot++]);
        churchName = new String(rawStrings[slot++]);
        townHallName = new String(rawStrings[slot++]);
        fountainName = new String(rawStrings[slot++]);
        factoryName = new String(rawStrings[slot++]);
        supplyDepotName = new String(rawStrings[slot++]);
        flakGunName = new String(rawStrings[slot++]);
        tankTrapsName = new String(rawStrings[slot++]);
        pillboxName = new String(rawStrings[slot++]);
        sandbagsName = new String(rawStrings[slot++]);
        supplyCratesName = new String(rawStrings[slot++]);
        name0 = new String(rawStrings[slot++]);
        name1 = new String(rawStrings[slot++]);
        name2 = new String(rawStrings[slot++]);
        name3 = new String(rawStrings[slot++]);
        name4 = new String(rawStrings[slot++]);
        name5 = new String(rawStrings[slot++]);
        name6 = new String(rawStrings[slot++]);
        name7 = new String(rawStrings[slot++]);
        name8 = new String(rawStrings[slot++]);
        name9 = new String(rawStrings[slot++]);
        rightsReservedText = new String(rawStrings[slot++]);
        thanksText = new String(rawStrings[slot++]);
        description0 = new String(rawStrings[slot++]);
        description1 = new String(rawStrings[slot++]);
        effectHeading = new String(rawStrings[slot++]);
        missionDescription0 = new String(rawStrings[slot++]);
        missionDescription1 = new String(rawStrings[slot++]);
        missionDescription2 = new String(rawStrings[slot++]);
        missionDescription3 = new String(rawStrings[slot++]);
        missionDescription4 = new String(rawStrings[slot++]);
        missionDescription5 = new String(rawStrings[slot++]);
        levelName0 = new String(rawStrings[slot++]);
        levelName1 = new String(rawStrings[slot++]);
        levelName2 = new String(rawStrings[slot++]);
        levelName3 = new String(rawStrings[slot++]);
        levelName4 = new String(rawStrings[slot++]);
        levelName5 = new String(rawStrings[slot++]);
        description2 = new String(rawStrings[slot++]);
        description3 = new String(rawStrings[slot++]);
        description4 = new String(rawStrings[slot++]);
        description5 = new String(rawStrings[slot++]);
        description6 = new String(rawStrings[slot++]);
        description7 = new String(rawStrings[slot++]);
        storyPage0 = new String(rawStrings[slot++]);
        storyPage1 = new String(rawStrings[slot++]);
        missionBriefing0 = new String(rawStrings[slot++]);
        missionBriefing1 = new String(rawStrings[slot++]);
        missionBriefing2 = new String(rawStrings[slot++]);
        missionBriefing3 = new String(rawStrings[slot++]);
        missionBriefing4 = new String(rawStrings[slot++]);
        missionBriefing5 = new String(rawStrings[slot++]);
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
        helpTopic1 = new String(rawStrings[slot++]);
        helpTopic2 = new String(rawStrings[slot++]);
        helpTopic3 = new String(rawStrings[slot++]);
        helpTopic4 = new String(rawStrings[slot++]);
        helpTopic5 = new String(rawStrings[slot++]);
        helpTopic6 = new String(rawStrings[slot++]);
        helpTopic7 = new String(rawStrings[slot++]);
        helpTopic8 = new String(rawStrings[slot++]);
        helpTopic9 = new String(rawStrings[slot++]);
        helpTopic10 = new String(rawStrings[slot++]);
        helpTopic11 = new String(rawStrings[slot++]);
        helpTopic12 = new String(rawStrings[slot++]);
        helpTopic13 = new String(rawStrings[slot++]);
        helpText1 = new String(rawStrings[slot++]);
        helpText2 = new String(rawStrings[slot++]);
        helpText3 = new String(rawStrings[slot++]);
        helpText4 = new String(rawStrings[slot++]);
        helpText5 = new String(rawStrings[slot++]);
        helpText6 = new String(rawStrings[slot++]);
        helpText7 = new String(rawStrings[slot++]);
        helpText8 = new String(rawStrings[slot++]);
        helpText9 = new String(rawStrings[slot++]);
        helpText10 = new String(rawStrings[slot++]);
        helpText11 = new String(rawStrings[slot++]);
        helpText12 = new String(rawStrings[slot++]);
        helpText13 = new String(rawStrings[slot++]);
        airstrikeName = new String(rawStrings[slot++]);
        rifleSquadName = new String(rawStrings[slot++]);
        tankName = new String(rawStrings[slot++]);
        airstrikeEffect = new String(rawStrings[slot++]);
        rifleSquadEffect = new String(rawStrings[slot++]);
        tankEffect = new String(rawStrings[slot++]);
        description8 = new String(rawStrings[slot++]);
        description9 = new String(rawStrings[slot++]);
        endTurnHint = new String(rawStrings[slot++]);
        moraleWord = new String(rawStrings[slot++]);
        winHint = new String(rawStrings[slot++]);
        set = new String(rawStrings[slot++]);
        ambush = new String(rawStrings[slot++]);
        airstrike = new String(rawStrings[slot++]);
        rest = new String(rawStrings[slot++]);
        loseHint = new String(rawStrings[slot++]);
        text281 = new String(rawStrings[slot++]);
        text282 = new String(rawStrings[slot++]);
        text283 = new String(rawStrings[slot++]);
        text284 = new String(rawStrings[slot++]);
        text285 = new String(rawStrings[slot++]);
        text286 = new String(rawStrings[slot++]);

        // Every entry now exists as a String, so the byte arrays are released and the collector is
        // asked to run. Nothing below reads rawStrings.
        rawStrings = null;
        System.gc();

        // With gameOver "game over" and wellDone "well done", the result is "GAME OVER well done!".
        campaignCompleteText = new StringBuffer().append(gameOver.toUpperCase()).append(" ").append(wellDone).append("!").toString();
        // Joins two entries with one space. With retry "Retry" and mission "Mission" the result is
        // "Retry Mission". quickBattle and retryTutorial below follow the same pattern.
        retryMission = new StringBuffer().append(retry).append(" ").append(mission).toString();
        quickBattle = new StringBuffer().append(quick).append(" ").append(battle).toString();
        retryTutorial = new StringBuffer().append(retry).append(" ").append(tutorial).toString();
        // Joins four entries with single spaces. With choose "Choose", game "game", difficulty
        // "difficulty" and level "level" the result is "Choose game difficulty level".
        difficultyPrompt = new StringBuffer().append(choose).append(" ").append(game).append(" ").append(difficulty).append(" ").append(level).toString();
        // Both words are upper-cased and joined by a space, so game "Game" and menu "Menu" give
        // "GAME MENU".
        gameMenuTitle = new StringBuffer().append(game.toUpperCase()).append(" ").append(menu.toUpperCase()).toString();
        // In English the result is "LEVEL (EASY)"; hardLevelText has the same shape but uses hard.
        easyLevelText = new StringBuffer().append(level.toUpperCase()).append(" (").append(easy.toUpperCase()).append(")").toString();
        hardLevelText = new StringBuffer().append(level.toUpperCase()).append(" (").append(hard.toUpperCase()).append(")").toString();

        // Each element is a heading entry, a blank line, then fixed names with one per line. The
        // last two elements take their body from rightsReservedText and thanksText.
        creditLines = new String[]{
            new StringBuffer().append(designHeading).append(" \n\nAlex Morgan \nSam Carter").toString(),
            new StringBuffer().append(programmingHeading).append(" \n\nSam Carter \nChris Lane \nPat Reed").toString(),
            new StringBuffer().append(graphicsHeading).append(" \n\nJordan Blake \nTaylor Quinn").toString(),
            new StringBuffer().append(soundHeading).append(" \n\nRobin Hale \nAlex Morgan").toString(),
            new StringBuffer().append(testingHeading).append(" \n\nNorthwind Games QA Team \nCasey Frost").toString(),
            new StringBuffer().append(studiosHeading).append(" \n\nNorthwind Games \nBluestone Studios").toString(),
            new StringBuffer().append(copyrightHeading).append(" \n\n").append(rightsReservedText).toString(),
            new StringBuffer().append(thanksHeading).append(" \n\n").append(thanksText).toString()
        };

        // Each array below puts its numbered fields in index order, so missionBriefings[i],
        // missionDescriptions[i] and the help arrays at index i all belong to the same item.
        // helpTopic1 and helpText1 are at index 0.
        storyPages = new String[]{storyPage0, storyPage1};
        missionBriefings = new String[]{missionBriefing0, missionBriefing1, missionBriefing2, missionBriefing3, missionBriefing4, missionBriefing5};
        missionDescriptions = new String[]{missionDescription0, missionDescription1, missionDescription2, missionDescription3, missionDescription4, missionDescription5};
        helpTopics = new String[]{helpTopic1, helpTopic2, helpTopic3, helpTopic4, helpTopic5, helpTopic6, helpTopic7, helpTopic8, helpTopic9, helpTopic10, helpTopic11, helpTopic12, helpTopic13};
        helpTexts = new String[]{helpText1, helpText2, helpText3, helpText4, helpText5, helpText6, helpText7, helpText8, helpText9, helpText10, helpText11, helpText12, helpText13};

        // These two are shared prefixes: a heading, a colon and the first "- " bullet. They must be
        // built before strengthPage0 to strengthPage5.
        strongAgainstPrefix = new StringBuffer().append(strongAgainst).append(": \n- ").toString();
        // Opens with a blank line so that the weak list sits below the strong list. With
        // strongAgainst "Strong" and weakAgainst "Weak", strengthPage1 reads "Strong: \n- A
        // \n\nWeak: \n- B", where A is text226 and B is text227. Later bullets are added with "
        // \n- ".
        weakAgainstPrefix = new StringBuffer().append(" \n\n").append(weakAgainst).append(": \n- ").toString();
        // An alias of text228. It must be set before strengthPage5, which appends it.
        composed10 = text228;
        // Has one strong bullet (text223) and two weak bullets (text224, text225). The other pages
        // differ only in how many weak bullets follow weakAgainstPrefix.
        strengthPage0 = new StringBuffer().append(strongAgainstPrefix).append(text223).append(weakAgainstPrefix).append(text224).append(" \n- ").append(text225).toString();
        strengthPage1 = new StringBuffer().append(strongAgainstPrefix).append(text226).append(weakAgainstPrefix).append(text227).toString();
        strengthPage2 = new StringBuffer().append(strongAgainstPrefix).append(text228).append(weakAgainstPrefix).append(text229).append(" \n- ").append(text230).append(" \n- ").append(text231).toString();
        strengthPage3 = new StringBuffer().append(strongAgainstPrefix).append(text232).append(weakAgainstPrefix).append(text233).append(" \n- ").append(text234).toString();
        strengthPage4 = new StringBuffer().append(strongAgainstPrefix).append(text235).append(weakAgainstPrefix).append(text236).append(" \n- ").append(text236).append(" \n- ").append(text236).toString();
        strengthPage5 = new StringBuffer().append(strongAgainstPrefix).append(text237).append(weakAgainstPrefix).append(composed10).append(" \n- ").append(text238).toString();

        // Element i is strengthPage i, so the order of this array fixes which text each position
        // shows.
        strengthPages = new String[]{strengthPage0, strengthPage1, strengthPage2, strengthPage3, strengthPage4, strengthPage5};

        // Elements 2 and 8 join two entries with a space. Element 1 and element 2 both contain
        // attack.
        commandNames = new String[]{
            move,
            attack,
            new StringBuffer().append(moveAnd).append(" ").append(attack).toString(),
            suppress,
            hold,
            cancel,
            airstrike,
            rest,
            new StringBuffer().append(set).append(" ").append(ambush).toString()
        };

        // Reinforcement index 0 is the airstrike, 1 the rifle squad and 2 the tank.
        // reinforcementTexts below must keep this same order.
        reinforcementNames = new String[]{airstrikeName, rifleSquadName, tankName};
        // Each element is effectHeading, a colon, a blank line, then the effect of the reinforcement of
        // the same index.
        reinforcementTexts = new String[]{
            new StringBuffer().append(effectHeading).append(": \n\n").append(airstrikeEffect).toString(),
            new StringBuffer().append(effectHeading).append(": \n\n").append(rifleSquadEffect).toString(),
            new StringBuffer().append(effectHeading).append(": \n\n").append(tankEffect).toString()
        };
    }

    /**
     * Reads the CR-terminated lines of the language file. The first line holds
     * the number of entries; each following line is one entry, with "\n"
     * escapes turned into line feeds.
     */
    public void readEntries() {
        // With no path the method clears GameScreen.running and returns without touching
        // rawStrings.
        if (resourcePath == null) {
            GameScreen.running = false;
            return;
        }

        // A missing resource also ends the game the same way. The stream is closed only on the
        // path that opened it, further down.
        InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
        if (resourceStream == null) {
            GameScreen.running = false;
            return;
        }

        // Lines are scanned in chunks of this size. One entry line, with its CR and any bytes
        // carried over from the previous chunk, must fit within one buffer, because only the
        // unfinished tail is moved to the front before the next read.
        int bufferSize = 500;
        byte[] buffer = new byte[bufferSize];
        // Number of bytes after the last consumed LF that still form an unfinished line at the end
        // of a chunk.
        int pending = 0;
        // Offset at which the next read writes, which equals the number of carried bytes now at
        // the front of the buffer.
        int carryOver = 0;
        // Next free slot in rawStrings. It counts only entries, not the count line.
        int stringIndex = 0;
        int cr = 13;
        int lf = 10;
        // Stays 0 until the count line is parsed, which is how the first CR-terminated line is
        // recognised as the count. A count of 0 would make the next line be read as the count
        // again.
        int totalStrings = 0;
        // Set to 1 after a backslash inside an entry, so that the next byte is treated as the
        // escaped character.
        int prevEscaped = 0;
        // progressStep is the number of entries between progress updates, and progressAccum counts
        // entries since the last update.
        int progressStep = 0;
        int progressAccum = 0;
        boolean loop = true;

        // Called once before any bytes are read. advanceProgress is called on the same screen
        // during the read and once more when reading ends.
        Mid.gameScreen.showMessage("", (byte) 11);

        try {
            while (loop) {
                // Only the bytes this read returns are scanned; at the end of the stream the
                // entries read so far are all there are.
                int filled = resourceStream.read(buffer, carryOver, buffer.length - carryOver);
                // read returns -1 only at end of stream. Bytes after the last CR are never stored,
                // so the final entry must also end in CR.
                if (filled < 0) {
                    break;
                }
                // Counts the carried bytes already at the front, so 0 to filled-1 covers the whole
                // chunk.
                filled += carryOver;
                // Marks the byte just before the next entry: -1 at the start of a chunk, otherwise
                // the LF that follows the last CR, so the bytes between it and the next CR form
                // the entry.
                int entryStart = -1;

                for (int i = 0; i < filled; i++) {
                    byte c = buffer[i];
                    // Handles a CR pair split across chunks. If the CR was byte 499, the i++ below
                    // makes entryStart 500, pending becomes -1 and nothing is carried. The next
                    // chunk then opens with the LF, and this branch sets entryStart to 0 so the
                    // entry starts at byte 1.
                    if ((i == 0) && (c == lf)) {
                        entryStart = 0;
                    } else if (c == cr) {
                        // Length between the marker and the CR. For a chunk "3\r\nOK\r\n", the
                        // first CR at i=1 gives rawLen 1 ("3"). After the skipped LF, entryStart
                        // is 2, so the CR at i=5 gives rawLen 2 ("OK").
                        int rawLen = i - entryStart - 1;
                        entryStart = i;
                        byte[] rawEntry = new byte[rawLen];
                        int removed = 0;
                        for (int j = 0; j < rawLen; j++) {
                            // entryStart now points at the CR, so this reads the rawLen bytes just
                            // before it.
                            byte b = buffer[entryStart - rawLen + j];
                            // A backslash sets the flag and is not written. The next byte is
                            // always kept, with 'n' turned into a line feed. For "a\nb" (4 bytes)
                            // the output is 'a', LF, 'b' and removed is 1.
                            if (prevEscaped == 0) {
                                if (b == '\\') {
                                    prevEscaped = 1;
                                }
                            } else {
                                // Only 'n' is translated. Any other escaped byte is kept as it is,
                                // so a doubled backslash yields one backslash.
                                if (b == 'n') {
                                    b = 10;
                                }
                                prevEscaped = 0;
                                // Each escape pair shrinks the output by one byte, so later bytes
                                // are written removed places earlier than their source position.
                                removed++;
                            }
                            if (prevEscaped == 0) {
                                rawEntry[j - removed] = b;
                            }
                        }
                        byte[] finalEntry;
                        // rawEntry was sized for the escaped length, so when escapes were found
                        // the result is copied into an array of exactly rawLen - removed bytes.
                        if (removed > 0) {
                            finalEntry = new byte[rawLen - removed];
                            for (int j = 0; j < finalEntry.length; j++) {
                                finalEntry[j] = rawEntry[j];
                            }
                        } else {
                            finalEntry = rawEntry;
                        }

                        if (totalStrings == 0) {
                            // A count line that is not a decimal number makes parseInt throw. The
                            // Throwable catch absorbs it, so reading ends without storing any
                            // entries.
                            String countStr = new String(finalEntry, "ISO8859_1");
                            totalStrings = Integer.parseInt(countStr);
                            rawStrings = new byte[totalStrings][];
                            // Entries per progress update. With 286 entries the step is 28, so
                            // advanceProgress runs after entries 28, 56 and so on up to 280, which
                            // is ten times. With fewer than 10 entries the step is 0 and
                            // progressAccum, which is never 0 after an increment, never matches,
                            // so no updates are made here.
                            progressStep = totalStrings / 10;
                            progressAccum = 0;
                        } else {
                            rawStrings[stringIndex] = new byte[rawLen];
                            rawStrings[stringIndex] = finalEntry;
                            stringIndex++;
                            progressAccum++;
                            // Updates progress and restarts the count each time progressStep
                            // entries have been stored.
                            if (progressAccum == progressStep) {
                                progressAccum = 0;
                                Mid.gameScreen.advanceProgress();
                            }
                            // Stops as soon as the declared number of entries is stored. Any lines
                            // after them are never scanned, and the carry step below is skipped.
                            if (stringIndex > totalStrings - 1) {
                                loop = false;
                                break;
                            }
                        }
                        // skip the LF that follows the CR
                        i++;
                        // The byte after each CR is skipped, so every line must end in CR LF. A
                        // lone CR would drop the first byte of the following entry.
                        entryStart = i;
                    } else if (c == -1) {
                        loop = false;
                        break;
                    }
                }

                if (loop) {
                    // move the unfinished line to the front of a fresh buffer
                    pending = filled - 1 - entryStart;
                    if (pending > 0) {
                        byte[] remainder = new byte[pending];
                        for (int j = 0; j < pending; j++) {
                            // The index reduces to entryStart + 1 + j, the first byte after the
                            // last consumed LF.
                            remainder[j] = buffer[filled - 1 - pending + 1 + j];
                        }
                        buffer = new byte[bufferSize];
                        for (int j = 0; j < pending; j++) {
                            buffer[j] = remainder[j];
                        }
                        carryOver = pending;
                    } else {
                        carryOver = 0;
                        buffer = new byte[bufferSize];
                    }
                }
            }
        } catch (Throwable t) {
        }
        // Runs whether reading ended normally, by count, by end of stream or through the caught
        // Throwable.
        try {
            resourceStream.close();
        } catch (IOException e) {
        }

        // Asks for collection of the discarded chunk buffers and temporary arrays, then makes one
        // last progress step in addition to those made during reading.
        System.gc();
        Mid.gameScreen.advanceProgress();
    }
}

/**
 * Shared constant tables for text, images, sounds and fonts.
 * Classes that use them unqualified implement this interface.
 */
public interface GameConstants {

    // ── Asset / language tables ────────────────────────────────────────────

    /** File names for the game's raw binary text assets. Index 0 = English. */
    String[] textFiles = {
        "/PSText_en.bin",
        "/PSText_fr.bin",
        "/PSText_it.bin",
        "/PSText_de.bin",
        "/PSText_es.bin",
        "/PSText_pt.bin"
    };

    /**
     * Six names, one per language, in the same order as textFiles, so one index selects both a
     * language's name and its text file; languageIds lists indices 0 to 5 for these six entries.
     */
    String[] languageNames = {
        "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa?ol", "Portuguese"
    };

    /**
     * One label per language, in textFiles order; soundOptionNames uses this array as its row 0.
     */
    String[] onLabels = {"ON", "OUI", "SI", "AN", "SI", "SIM"};

    /**
     * One label per language, in textFiles order; soundOptionNames uses this array as its row 1,
     * so a language index must be valid for both rows.
     */
    String[] offLabels = {"OFF", "NON", "NO", "AUS", "NO", "N?O"};

    /**
     * One label per language, indexed by the same language index as textFiles.
     */
    String[] enterLabels = {"ENTER", "ENTRER", "INVIO", "EINGABE", "INTRO", "ENTRAR"};

    /**
     * One label per language, indexed by the same language index as textFiles.
     */
    String[] exitLabels = {"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR", "SALIR"};

    /**
     * One label per language, indexed by the same language index as textFiles.
     */
    String[] backLabels = {"BACK", "RETOUR", "IND.", "ZUR\u00dcCK", "VOLVER", "VOLTAR"};

    /**
     * Row 0 holds the ON labels and row 1 the OFF labels, so soundOptionNames[state][language] picks a
     * toggle label.
     */
    String[][] soundOptionNames = {onLabels, offLabels};

    /**
     * Holds 101 entries, ids 0 to 100, and the position of each name is its id, so inserting or
     * removing a name shifts every later id used in the int tables below. Entry 0 is null, so code
     * that turns id 0 into a name gets no name.
     */
    String[] imageNames = {
        null,             // 0: empty/unused slot
        "tst_floor1",     // 1
        "tst_wall_block1",// 2
        "tst_wall_div1",  // 3
        "tst_wall_ext1",  // 4
        "tst_wall_int1",  // 5
        "tst_floor2",     // 6
        "tst_wall_block2",// 7
        "tst_wall_div2",  // 8
        "tst_wall_ext2",  // 9
        "tst_wall_int2",  // 10
        "tst_floor3",     // 11
        "tst_wall_ext3",  // 12
        "tst_floor4",     // 13
        "tst_wall_ext4",  // 14
        "tst_floor5",     // 15
        "tst_wall_ext5",  // 16
        "tst_wall_int5",  // 17
        "spr_camera",     // 18
        "spr_sensor_up",  // 19
        "spr_sensor_down",// 20
        "spr_sensors_side",// 21
        "spr_door_front", // 22
        "spr_door_side",  // 23
        "spr_explosion",  // 24
        "spr_grenade",    // 25
        "spr_mine",       // 26
        "spr_missile",    // 27
        "spr_terminal",   // 28
        "spr_states1",    // 29
        "spr_states2",    // 30
        "spr_arrow_snake",// 31
        "spr_pack_mg1",   // 32
        "spr_smoke",      // 33
        "spr_train",      // 34
        "snake_box",      // 35
        "star",           // 36
        "int_logo_konami",// 37
        "int_logo_playsoft",// 38
        "men_title_logo", // 39
        "men_title_bg",   // 40
        "hud_sfk",        // 41
        "men_arrows1",    // 42
        "hud_ico_snake",  // 43
        "hud_ico_venus",  // 44
        "hud_symbols",    // 45
        "men_ingame_arrow",// 46
        "hud_arrow_buttons",// 47
        "card_ico1_big_action",    // 48
        "card_ico2_big_character", // 49
        "card_ico3_big_item",      // 50
        "card_ico4_big_support",   // 51
        "card_ico5_big_weapon",    // 52
        "card_ico6_big_trap",      // 53
        "card_ico7_big_health",    // 54
        "card_ico8_big_box",       // 55
        "card_ico1_small_action",  // 56
        "card_ico2_small_character",// 57
        "card_ico3_small_item",    // 58
        "card_ico4_small_support", // 59
        "card_ico5_small_weapon",  // 60
        "card_ico6_small_trap",    // 61
        "card_ico7_small_health",  // 62
        "card_ico8_small_box",     // 63
        "card_big_black",          // 64
        "card_big_blue",           // 65
        "card_big_green",          // 66
        "card_big_orange",         // 67
        "card_big_purple",         // 68
        "card_small_black",        // 69
        "card_small_blue",         // 70
        "card_small_green",        // 71
        "card_small_orange",       // 72
        "card_small_purple",       // 73
        "ava_bb",          // 74
        "ava_dalton",      // 75
        "ava_kopelson",    // 76
        "ava_lucy",        // 77
        "ava_snake",       // 78
        "ava_takiyama",    // 79
        "ava_venus",       // 80
        "ava_vince",       // 81
        "ava_wiseman",     // 82
        "hud_top_right_corner",// 83
        "hud_camera_arrows",   // 84
        "hud_camera_spin",     // 85
        "hud_buttons",         // 86
        "men_deck_editor_buttons",// 87
        "men_deck_editor_icons",  // 88
        "hud_zero_star",     // 89
        "hud_equip",         // 90
        "object_end_level",  // 91
        "object_barrel",     // 92
        "men_card_shop_buttons",// 93
        "men_shop_mg1",      // 94
        "men_shop_mg2",      // 95
        "men_shop_mg3",      // 96
        "men_shop_mg4",      // 97
        "men_title_splash",       // 98
        "men_title_splash_flash", // 99
        "men_title_bg_withsplash" // 100
    };

    // ── Index arrays ───────────────────────────────────────────────────────

    int[] langImages = {42, 41};
    /**
     * Same contents as langImages. Both hold image ids into imageNames.
     */
    int[] soundMenuImages = {42, 41};
    /**
     * Ids 37 and 38 in imageNames.
     */
    int[] splashImages = {37, 38};
    /**
     * Ids in imageNames, ending with the three title splash entries 98, 99 and 100.
     */
    int[] titleImages = {39, 40, 41, 98, 99, 100};
    /**
     * Shares ids 39, 40, 41 and 100 with titleImages, adds 42 and leaves out 98 and 99, in a
     * different order.
     */
    int[] menuImages = {100, 41, 42, 39, 40};

    /**
     * Has 49 ids, with every card icon and card frame id from 48 to 73 in one ascending run.
     */
    int[] gameImages = {
        82, 24, 25, 26, 27, 31, 29, 30, 35, 36, 43, 44, 45, 46, 48, 49,
        50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65,
        66, 67, 68, 69, 70, 71, 72, 73, 41, 47, 89, 90, 83, 42, 84, 85, 86
    };

    /**
     * The eight big card icons 48 to 55 and the five big card frames 64 to 68, followed by five
     * further ids.
     */
    int[] shopImages = {
        48, 49, 50, 51, 52, 53, 54, 55, 64, 65, 66, 67, 68, 87, 88, 43, 44, 45
    };

    /**
     * Ids 47 and 88 in imageNames.
     */
    int[] settingsImages = {47, 88};
    /**
     * The single id 88, which settingsImages, shopImages and extraImages also hold.
     */
    int[] helpImages = {88};

    /**
     * The first 13 ids match shopImages; after that 93 takes the place of 87, 45 is left out, and
     * 94 to 97 and 47 are added, giving 22 ids.
     */
    int[] extraImages = {
        48, 49, 50, 51, 52, 53, 54, 55, 64, 65, 66, 67, 68, 93, 88, 43, 44, 94, 95, 96, 97, 47
    };

    // ── Sound names ────────────────────────────────────────────────────────

    String[] soundNames = {
        "/main_menu", "/ingame", "/boss_fight", "/mission_start",
        "/mission_complete", "/mission_failed", "/metal_gear_appears",
        "/alert", "/contact", "/explosion", "/got_hit", "/knock",
        "/menu_confirm", "/menu_item_change", "/pistol", "/punch",
        "/rifle", "/rocket_luncher", "/select_card", "/spotted"
    };

    // ── Further tables ─────────────────────────────────────────────────────

    int[] SOFTKEY_W = {19, 19, 20, 12, 12, 11, 15};
    /**
     * Running sums of SOFTKEY_W: each start is the previous start plus the previous count, for
     * example 38 = 19 + 19 and 93 = 82 + 11. Changing a count means shifting every later start.
     */
    int[] SOFTKEY_X = {0, 19, 38, 58, 70, 82, 93};

    /**
     * Shares its last four ids, 6 to 9, with demoMenuIds; only the first two differ.
     */
    int[] mainMenuIds = {1, 5, 6, 7, 8, 9};
    /**
     * Same tail as mainMenuIds, with 2 and 3 in place of 1 and 5.
     */
    int[] demoMenuIds = {2, 3, 6, 7, 8, 9};

    /**
     * The ids of mainMenuIds with 4 inserted after 1.
     */
    int[] upsellMenuIds = {1, 4, 5, 6, 7, 8, 9};
    /**
     * playMenuIdsFull with 18 added.
     */
    int[] playMenuIdsBonus = {15, 16, 17, 18};
    /**
     * The shortest of the three play lists; each longer list starts with these same ids.
     */
    int[] playMenuIds   = {15};
    /**
     * playMenuIds with 16 and 17 added.
     */
    int[] playMenuIdsFull = {15, 16, 17};
    /**
     * storyMenuIdsNew with 20 added.
     */
    int[] storyMenuIdsContinue = {19, 20};
    /**
     * Holds only 19, the first id of storyMenuIdsContinue.
     */
    int[] storyMenuIdsNew   = {19};
    /**
     * Three consecutive ids, 21 to 23.
     */
    int[] extrasMenuIds = {21, 22, 23};
    /**
     * Id 12 also appears in pauseSubMenuIds.
     */
    int[] settingsMenuIds = {10, 12, 14};
    /**
     * Four consecutive ids, 25 to 28.
     */
    int[] pauseMenuIds = {25, 26, 27, 28};
    /**
     * Shares id 12 with settingsMenuIds.
     */
    int[] pauseSubMenuIds = {11, 12};
    /**
     * Ids run 0 to length minus 1, so each value equals its own position.
     */
    int[] difficultyIds = {0, 1, 2};
    /**
     * Same contents as difficultyIds.
     */
    int[] soundModeIds = {0, 1, 2};
    /**
     * Same contents as onOffIds.
     */
    int[] musicOptionIds = {0, 1};
    /**
     * Same contents as musicOptionIds.
     */
    int[] onOffIds = {0, 1};
    /**
     * Ids 0 to 5, one for each entry of the six language tables.
     */
    int[] languageIds = {0, 1, 2, 3, 4, 5};
    /**
     * Ids 0 to 17, one for each row of stageAssets and each entry of colorValues and stageMusic.
     */
    int[] storyLevelIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Seven ids, all within 0 to 17.
     */
    int[] extraLevelIds = {6, 7, 8, 9, 11, 12, 15};
    /**
     * The ids of extraLevelIds with 13 added between 12 and 15.
     */
    int[] bonusLevelIds = {6, 7, 8, 9, 11, 12, 13, 15};

    /**
     * Has 18 rows, matching the 18 entries of colorValues and stageMusic and the indices 0 to 17
     * in storyLevelIds. Rows differ in length, so readers must use each row's own length.
     */
    int[][] stageAssets = {
        {1,  4,   2,  3,  5,  102, 103, 91, 76},
        {1,  4,   2,  3,  5,  102, 103, 91, 76},
        {1,  4,   2,  3,  5,  102, 103, 91, 76},
        {1,  4,   2,  3,  5,  102, 103, 91, 76},
        {1,  4,   2,  3,  5,  102, 103, 91, 76},
        {1,  4,   2,  3,  5,  102, 103, 91, 76},
        {1,  4,   2,  3,  5,  102, 103, 18, 28, 32,  91, 75, 78},
        {6,  9,   7,  8,  10, 102, 105, 91, 32, 22,  23, 78},
        {1,  4,   2,  3,  5,  102, 104, 103, 19, 20, 91, 32, 75, 78},
        {6,  9,   7,  8,  10, 102, 103, 18, 91, 22,  23, 32, 75},
        {13, 14,  2,  8,  10, 102, 106, 92, 32, 80,  81, 78},
        {6,  9,   7,  8,  10, 112, 103, 105, 32, 91, 22, 23, 18, 79, 75, 80},
        {15, 16,  2,  3,  17, 112, 103, 18,  34, 91, 32, 79, 75, 80, 78, 76},
        {11, 12, 102, 103, 32, 79,  75,  80,  76, 78},
        {1,  4,   2,  3,  5,  112, 105, 91, 22, 23, 21, 32, 75, 80, 78},
        {6,  9,   7,  8,  10, 102, 107, 108, 91,  32, 80, 78},
        {13, 14,  2,  8,  10, 112, 106, 107, 108, 92, 32, 80, 81, 78},
        {13, 14,  2, 102, 109, 33,  32,  80,  81, 78, 75, 76, 77}
    };

    // ── Color / font tables ────────────────────────────────────────────────

    int[] colorValues = {
        1327673, 1327673, 1327673, 1327673, 1327673, 1327673,
        1327673, 4407573, 1327673, 4407573, 1644825, 4407573,
        922379, 1643268, 1327673, 4407573, 1644825, 1644825
    };

    /**
     * One value per stage, 18 in all, matching stageAssets; only 1 and 2 occur, with 2 at stages
     * 10, 13, 16 and 17.
     */
    int[] stageMusic = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2};

    /**
     * The ids 1 to 5 in order.
     */
    int[] MENU_ITEMS = {1, 2, 3, 4, 5};
    /**
     * MENU_ITEMS without its leading 1.
     */
    int[] MENU_ITEMS_ALT = {2, 3, 4, 5};
    /**
     * The ids 6 and 7, following on from the last id in MENU_ITEMS.
     */
    int[] SUBMENU_ITEMS = {6, 7};

    /**
     * Fifteen names at positions 0 to 14; the fontWidths tables below carry the suffixes 0, 1, 4,
     * 7, 8, 11 and 13, all within that range.
     */
    String[] fontNames = {
        "font_menu1_with_non_capitals", "font_menu1_black", "font_menu1_white",
        "font_menu1_gray", "font_menu1_shop_font", "font_menu1_shop_font_white",
        "font_menu1_shop_font_gray", "font_menu1_large_with_border",
        "font_large_numbers", "font_large_numbers_red", "font_menu1_red",
        "font_deck_editor_black", "font_deck_editor_white",
        "font_large_numbers_white_128", "font_large_numbers_red_128"
    };

    // ── Font metric tables ─────────────────────────────────────────────────

    int[] fontWidths0 = {
        3, 5, 7, 7, 7, 8, 3, 4, 4, 7, 7, 4, 6, 3, 7, 7, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 5, 7, 5, 6, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 3, 6, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 4, 7, 4, 5, 7, 3, 6, 6, 6, 6, 6, 4, 6,
        6, 3, 4, 6, 4, 9, 6, 6, 6, 6, 5, 6, 5, 6, 6, 9, 6, 6, 6, 5, 3, 5, 7, 7, 7, 7, 7, 11, 7, 7, 7, 7, 7, 4, 4, 5,
        5, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 3, 6, 6, 6, 6, 6, 6, 9, 6, 6, 6, 6, 6, 4, 4, 5, 5, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6
    };

    /**
     * Unlike fontWidths0, this table has a run of zero widths in its middle section.
     */
    int[] fontWidths1 = {
        1, 3, 5, 5, 5, 6, 1, 2, 2, 5, 3, 1, 3, 1, 3, 5, 2, 5, 5, 5, 5, 5, 4, 5, 5, 1, 1, 3, 4, 3, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 1, 4, 5, 4, 7, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 2, 3, 2, 3, 5, 1, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 4
    };

    /**
     * Like fontWidths1 and fontWidths7, this table is zero from position 64 for a run, so those
     * positions give a width of 0 here.
     */
    int[] fontWidths4 = {
        2, 4, 6, 6, 6, 8, 2, 3, 3, 6, 4, 2, 4, 2, 4, 6, 3, 6, 5, 6, 6, 6, 5, 6, 6, 2, 2, 4, 5, 4, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 4, 5, 6, 5, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 3, 4, 3, 4, 6, 2, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 2, 4, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 6, 6, 6, 6,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 6
    };

    /**
     * Position 64 is where the zeros start, after 35 values in the first row and 29 in the second,
     * the same split as fontWidths1 and fontWidths4.
     */
    int[] fontWidths7 = {
        3, 5, 7, 7, 7, 8, 3, 4, 4, 7, 5, 3, 5, 3, 5, 7, 4, 7, 7, 7, 7, 7, 6, 7, 7, 3, 3, 5, 6, 5, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 3, 6, 7, 6, 9, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7, 7, 7, 4, 5, 4, 5, 7, 3, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7
    };

    /**
     * Non-zero only at positions 15 to 24, ten entries in all; every other position has width 0.
     */
    int[] fontWidths8 = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 8, 14, 14, 14, 14, 14, 12, 14, 14, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Has no run of zeros, unlike fontWidths1, fontWidths4 and fontWidths7.
     */
    int[] fontWidths11 = {
        2, 2, 5, 5, 5, 6, 1, 2, 2, 5, 5, 2, 4, 1, 5, 5, 2, 5, 5, 5, 5, 5, 4, 5, 5, 1, 2, 3, 5, 3, 4, 5, 5, 5, 5,
        5, 5, 5, 5, 5, 1, 4, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 3, 5, 1, 4, 4, 4, 4, 4, 2, 4,
        4, 1, 2, 4, 2, 7, 4, 4, 4, 4, 3, 4, 3, 4, 4, 7, 4, 4, 4, 3, 1, 3, 5, 5, 5, 5, 5, 9, 5, 5, 5, 5, 5, 2, 2, 3,
        3, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 1, 4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4
    };

    /**
     * Non-zero at the same positions 15 to 24 as fontWidths8, with smaller values.
     */
    int[] fontWidths13 = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 4, 6, 6, 6, 6, 6, 5, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Two widths with no matching start table.
     */
    int[] PAD_W = {30, 26};
    /**
     * The pattern 6, 6, 12, 12 appears twice; ARROW_X holds the running sums, which end at 60, so
     * all eight widths span 72.
     */
    int[] ARROW_W = {6, 6, 12, 12, 6, 6, 12, 12};
    /**
     * Running sums of ARROW_W, for example 24 = 12 + 12 and 60 = 48 + 12.
     */
    int[] ARROW_X = {0, 6, 12, 24, 36, 42, 48, 60};
    /**
     * Two widths with no matching start table.
     */
    int[] HINT_W = {13, 14};
    /**
     * Five widths; SLOT_X holds their running sums, so changing one width means shifting every
     * later start there.
     */
    int[] SLOT_W = {13, 15, 9, 10, 10};
    /**
     * Running sums of SLOT_W: 0, 13, 13+15=28, 28+9=37, 37+10=47.
     */
    int[] SLOT_X = {0, 13, 28, 37, 47};
    /**
     * Five widths summing to 37; STAT_X holds the running sums, so the two arrays must change
     * together.
     */
    int[] STAT_W = {11, 12, 5, 4, 5};
    /**
     * Running sums of STAT_W, for example 28 = 23 + 5.
     */
    int[] STAT_X = {0, 11, 23, 28, 32};
    /**
     * Two widths; POWER_X holds their starts.
     */
    int[] POWER_W = {11, 13};
    /**
     * Running sums of POWER_W: 0 and 11.
     */
    int[] POWER_X = {0, 11};
    /**
     * The pattern 14, 14, 15, 15 appears twice; CARD_ARROW_X holds the running sums, and 101 + 15
     * gives a total span of 116.
     */
    int[] CARD_ARROW_W = {14, 14, 15, 15, 14, 14, 15, 15};
    /**
     * Running sums of CARD_ARROW_W, for example 43 = 28 + 15 and 101 = 86 + 15.
     */
    int[] CARD_ARROW_X = {0, 14, 28, 43, 58, 72, 86, 101};
    /**
     * Four values, with the largest, 1500, at position 3.
     */
    int[] bundlePrices = {1200, 900, 600, 1500};

    /**
     * The three variants below share the final 3.
     */
    int[] CARD_ACTIONS = {1, 0, 3};
    /**
     * CARD_ACTIONS without its leading 1.
     */
    int[] CARD_ACTIONS_GROUP4 = {0, 3};
    /**
     * CARD_ACTIONS without the 0.
     */
    int[] CARD_ACTIONS_GROUP2 = {1, 3};
    /**
     * CARD_ACTIONS with 2 in place of the leading 1.
     */
    int[] CARD_ACTIONS_TYPE2 = {2, 0, 3};

    /**
     * Has 28 widths; positions 16 to 25 repeat positions 6 to 15 (13, 12, 12, 10, 10, 9, 7, 8, 6,
     * 6), and all the widths sum to 312.
     */
    int[] labelWidths = {10, 12, 6, 8, 8, 33, 13, 12, 12, 10, 10, 9, 7, 8, 6, 6,
        13, 12, 12, 10, 10, 9, 7, 8, 6, 6, 9, 40};
    /**
     * Each offset is the previous offset plus the previous width in labelWidths, for example 44 +
     * 33 = 77 and 263 + 9 = 272, so both arrays have 28 entries and changing one width shifts
     * every later offset.
     */
    int[] labelOffsets = {0, 10, 22, 28, 36, 44, 77, 90, 102, 114, 124, 134, 143,
        150, 158, 164, 170, 183, 195, 207, 217, 227, 236, 243, 251, 257, 263, 272};
}

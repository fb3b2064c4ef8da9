/**
 * Holds a fixed table of one hundred Definition rows, built once when the class initializes and
 * exposed through the public definitions array, plus two parallel six-element arrays, codeCards
 * and characterNames. Each row is first declared as a private static field and then gathered into
 * definitions in numeric order, so callers reach a row by array position rather than by field
 * name. Java runs static initializers in textual order, so the field declarations must stay above
 * the array that collects them or the array would hold nulls. Nothing here computes values;
 * correctness rests on the rows staying consistent with each other.
 */
public final class DefinitionTable implements GameConstants {


    /**
     * Each row's first argument runs 1..100 in the order the rows sit in the definitions array, so
     * definitions[i] holds the row whose first argument is i + 1, and entryN is the row whose
     * first argument is N. Keep the first arguments contiguous, in array order and matching the
     * variable names when adding or removing rows.
     */
    private static Definition entry1  = new Definition(1,  61, 0, 4, 1, 19, 30, 75, 20, 0, 173,  2, true, 3, 2, true, 57, 2000, 0, 2, 3, 8, true);
    /**
     * In every row the eleventh argument equals the second plus 112, as with 62 and 174 here or 61
     * and 173 in entry1. The twelfth and fifteenth arguments are always equal, and the thirteenth
     * is true exactly when they are nonzero: this row has 0, false, 0 while entry1 has 2, true, 2.
     * New rows that break these pairings would stand out from the rest of the table.
     */
    private static Definition entry2  = new Definition(2,  62, 0, 8, 1, 23, 30, 75, 10, 0, 174,  0, false,3, 0, true, 59, 3000, 0, 8, 6, 6, true);
    private static Definition entry3  = new Definition(3,  64, 0, 10,1, 19, 50, 85, 0, 0, 176,  1, true, 2, 1, true, 58, 6000, 0, 2, 1, 9, true);
    private static Definition entry4  = new Definition(4,  65, 0, 7, 1, 26, 100,80, 0, 0, 177,  1, true, 2, 1, true, 60, 4000, 0, 1, 3, 9, true);
    private static Definition entry5  = new Definition(5,  66, 0, 6, 1, 26, 0, 100,0, 0, 178,  2, true, 2, 2, true, 61, 3000, 0, 1, 4, 4, true);
    private static Definition entry6  = new Definition(6,  67, 0, 6, 1, 26, 0, 100,0, 0, 179,  1, true, 2, 1, true, 62, 5000, 0, 1, 4, 3, true);
    private static Definition entry7  = new Definition(7,  68, 0, 6, 1, 23, 15, 85, 50,1, 180,  2, true, 3, 2, true, 63, 3000, 0, 3, 4, 8, true);
    private static Definition entry8  = new Definition(8,  69, 0, 8, 1, 23, 75, 85, 0, 1, 181,  0, false,2, 0, true, 64, 8000, 0, 1, 7, -1,true);
    private static Definition entry9  = new Definition(9,  70, 0, 6, 1, 19, 50, 75, 0, 0, 182,  0, false,3, 0, true, 65, 5000, 1, 3, 4, 4, true);
    private static Definition entry10 = new Definition(10, 71, 0, 4, 1, 19, 50, 60, 90,0, 183,  0, false,3, 0, true, 66, 4000, 0, 2, 4, -1,true);
    private static Definition entry11 = new Definition(11, 72, 0, 7, 1, 23, 30, 60, 0, 0, 184,  2, true, 3, 2, true, 67, 3000, 1, 5, 4, -1,true);
    private static Definition entry12 = new Definition(12, 73, 0, 6, 1, 23, 75, 75, 0, 0, 185,  0, false,3, 0, true, 98, 3000, 1, 1, 3, 7, true);
    private static Definition entry13 = new Definition(13, 74, 0, 6, 1, 25, 200,100,0, 0, 186,  2, true, 2, 2, true, 68, 7000, 1, 1, 1, -1,true);
    /**
     * Every row with a true sixteenth argument carries a nonzero seventeenth, 76 here, 57 in
     * entry1 and 31 in entry27. Every row with false there carries 0, starting with entry14.
     */
    private static Definition entry14 = new Definition(14, 75, 0, 6, 1, 25, 75, 100,0, 0, 187,  0, false,2, 0, false, 0, 4000, 0, 1, 1, -1,true);
    private static Definition entry15 = new Definition(15, 76, 0, 4, 1, 19, 15, 60, 90,0, 188,  2, true, 3, 2, true, 69, 2000, 0, 3, 3, -1,true);
    private static Definition entry16 = new Definition(16, 77, 0, 4, 1, 19, 30, 85, 30,0, 189,  0, false,3, 0, true, 70, 3000, 0, 2, 6, -1,true);
    private static Definition entry17 = new Definition(17, 78, 0, 8, 1, 19, 30, 60, 0, 2, 190,  0, false,3, 0, true, 71, 4000, 1, 2, 3, 8, true);
    /**
     * The twenty-second argument holds -1 in many rows and a value from 1 to 9 in the others, 9
     * here. No row uses 0 in that position.
     */
    private static Definition entry18 = new Definition(18, 79, 0, 6, 1, 23, 75, 85, 0, 2, 191,  0, false,3, 0, false, 0, 4000, 0, 3, 4, 9, true);
    private static Definition entry19 = new Definition(19, 80, 1, 5, 1, 18, 30, 80, 80,0, 192,  2, true, 2, 2, true, 72, 4000, 0, 1, 1, 4, true);
    private static Definition entry20 = new Definition(20, 81, 0, 9, 1, 19, 50, 60, 20,0, 193,  0, false,3, 0, true, 73, 4000, 0, 6, 4, -1,true);
    private static Definition entry21 = new Definition(21, 82, 0, 8, 1, 23, 15, 85, 0, 0, 194,  2, true, 3, 2, true, 74, 3500, 0, 1, 1, 7, true);
    private static Definition entry22 = new Definition(22, 83, 0, 9, 1, 23, 30, 60, 0, 0, 195,  0, false,3, 0, true, 75, 7000, 0, 2, 7, -1,true);
    private static Definition entry23 = new Definition(23, 84, 0, 8, 1, 23, 50, 75, 30,3, 196,  0, false,3, 0, false, 0, 4000, 0, 4, 4, -1,true);
    private static Definition entry24 = new Definition(24, 85, 0, 10,1, 23, 15, 80, 0, 1, 197,  0, false,3, 0, true, 76, 5000, 0, 1, 7, 6, true);
    private static Definition entry25 = new Definition(25, 86, 0, 7, 1, 25, 50, 80, 0, 0, 198,  0, false,3, 0, true, 77, 4000, 1, 1, 3, 2, true);
    private static Definition entry26 = new Definition(26, 87, 2, 6, 1, 28, 0, 0,  0, 0, 199,  0, false,2, 0, true, 78, 7000, 0, 1, 0, -1,true);
    private static Definition entry27 = new Definition(27, 88, 2, 5, 1, 7,  1, 10, 0, 0, 200,  1, true, 2, 1, true, 31, 7000, 0, 0, 10, -1,true);
    private static Definition entry28 = new Definition(28, 89, 4, 4, 1, 0,  0, 0,  0, 0, 201,  0, false,3, 0, true, 79, 4000, 0, 0, 4, -1,true);
    private static Definition entry29 = new Definition(29, 90, 0, 6, 1, 18, 15, 60, 0, 1, 202,  0, false,1, 0, true, 80, 6000, 0, 2, 7, 1, true);
    private static Definition entry30 = new Definition(30, 91, 1, 6, 1, 8,  6,  6, 0, 0, 203,  0, false,1, 0, false, 0, 6000, 0, 0, 10, -1,true);
    /**
     * entry31 is the only row before entry57 whose last argument is false. From entry57 through
     * entry100, every row has false there.
     */
    private static Definition entry31 = new Definition(31, 92, 2, 8, 1, 7,  2, 10, 0, 2, 204,  0, false,1, 0, false, 0, 5000, 0, 0, 10, -1,false);
    /**
     * The fifth argument is 1 in most rows and 2 in fourteen of them, beginning with this row.
     * None of those fourteen rows has 0 or 2 as its third argument. Their third argument is 1, 3
     * or 4.
     */
    private static Definition entry32 = new Definition(32, 93, 1, 4, 2, 9,  0, 0,  0, 0, 205,  0, false,2, 0, true, 81, 4000, 0, 1, 10, 7, true);
    private static Definition entry33 = new Definition(33, 94, 2, 12,1, 10, 0, 0,  0, 3, 206,  0, false,2, 0, false, 0, 5000, 0, 0, 10, -1,true);
    private static Definition entry34 = new Definition(34, 95, 3, 5, 2, 6,  80,0, 50,0, 207,  0, false,2, 0, true, 82, 3000, 0, 0, 10, -1,true);
    private static Definition entry35 = new Definition(35, 96, 3, 5, 2, 11, 0, 0, 0, 0, 208,  1, true, 1, 1, false, 0, 2500, 0, 0, 10, -1,true);
    private static Definition entry36 = new Definition(36, 97, 3, 4, 1, 12, 200,0, 0, 0, 209,  2, true, 3, 2, true, 83, 3000, 0, 0, 10, -1,true);
    private static Definition entry37 = new Definition(37, 98, 1, 6, 2, 11, 0, 0, 0, 1, 210,  0, false,2, 0, true, 84, 5000, 0, 0, 10, -1,true);
    private static Definition entry38 = new Definition(38, 99, 3, 5, 2, 11, 0, 0, 0, 1, 211,  0, false,1, 0, false, 0, 3000, 0, 0, 10, -1,true);
    /**
     * From here the name and description keys (second and eleventh arguments) skip values: entry38
     * uses 99 and 211, entry39 uses 102 and 214.
     */
    private static Definition entry39 = new Definition(39, 102,2, 8, 1, 13, 50,0, 0, 0, 214,  1, true, 2, 1, true, 85, 5000, 0, 0, 10, -1,true);
    private static Definition entry40 = new Definition(40, 104,3, 5, 2, 11, 0, 0, 0, 3, 216,  0, false,1, 0, false, 0, 4000, 0, 0, 10, -1,true);
    private static Definition entry41 = new Definition(41, 105,1, 5, 2, 15, 0, 0, 75,2, 217,  0, false,2, 0, false, 0, 5000, 0, 0, 10, -1,true);
    /**
     * Six rows have 0 as the fourth argument: entry42, entry43, entry46, entry86, entry87 and
     * entry88. All six also have 2 as the third argument, 5 as the sixth and 0 as the
     * twenty-first. Only their seventh argument differs from row to row, taking the values 4, 6,
     * 10, 5, 8 and 12 in that order.
     */
    private static Definition entry42 = new Definition(42, 106,2, 0, 1, 5,  4, 0, 0, 0, 218,  2, true, 2, 2, true, 86, 4000, 0, 0, 0, -1,true);
    private static Definition entry43 = new Definition(43, 108,2, 0, 1, 5,  6, 0, 0, 0, 220,  1, true, 2, 1, true, 87, 5000, 0, 0, 0, -1,true);
    private static Definition entry44 = new Definition(44, 110,1, 8, 2, 15, 0, 0, 0, 1, 222,  0, false,2, 0, false, 0, 5000, 0, 0, 10, -1,true);
    private static Definition entry45 = new Definition(45, 111,1, 7, 2, 15, 0, 0, 75,0, 223,  1, true, 2, 1, true, 88, 4000, 0, 0, 10, -1,true);
    private static Definition entry46 = new Definition(46, 112,2, 0, 1, 5,  10,0, 0, 1, 224,  0, false,2, 0, false, 0, 7000, 0, 0, 0, -1,true);
    private static Definition entry47 = new Definition(47, 114,4, 4, 1, 0,  0, 0, 0, 0, 226,  1, true, 3, 1, true, 89, 5000, 0, 0, 5, -1,true);
    private static Definition entry48 = new Definition(48, 115,4, 10,1, 25, 200,100,0, 2, 227,  1, true, 2, 1, true, 90, 5000, 2, 0, 10, 2, true);
    private static Definition entry49 = new Definition(49, 116,4, 7, 2, 16, 0, 0, 0, 3, 228,  0, false,2, 0, false, 0, 5000, 0, 0, 10, -1,true);
    private static Definition entry50 = new Definition(50, 117,4, 6, 1, 17, 15, 100,0, 1, 229,  0, false,2, 0, true, 91, 7000, 0, 5, 10, -1,true);
    private static Definition entry51 = new Definition(51, 119,4, 10,1, 16, 0, 0, 0, 0, 231,  0, false,2, 0, true, 92, 6000, 1, 0, 10, 4, true);
    private static Definition entry52 = new Definition(52, 120,4, 4, 1, 0,  0, 0, 0, 2, 232,  0, false,2, 0, true, 94, 5000, 0, 0, 6, -1,true);
    private static Definition entry53 = new Definition(53, 121,0, 6, 1, 19, 0, 90,0, 0, 233,  0, false,2, 0, true, 95, 3000, 0, 1, 4, 4, true);
    private static Definition entry54 = new Definition(54, 122,0, 6, 1, 23, 30, 60,0, 2, 234,  0, false,2, 0, true, 96, 4500, 1, 3, 3, 7, true);
    private static Definition entry55 = new Definition(55, 123,0, 10,1, 19, 50, 75,0, 0, 235,  0, false,2, 0, false, 0, 4000, 0, 3, 4, 9, true);
    private static Definition entry56 = new Definition(56, 124,0, 12,1, 23, 50, 85,0, 3, 236,  0, false,2, 0, true, 97, 5000, 0, 2, 6, 9, true);
    private static Definition entry57 = new Definition(57, 125,0, 5, 1, 19, 50, 75, 0,1, 237,  0, false,2, 0, false, 0, 3500, 0, 2, 3, 7, false);
    private static Definition entry58 = new Definition(58, 126,0, 12,1, 19, 50, 100,0, 2, 238,  0, false,2, 0, false, 0, 5000, 0, 3, 3, 9, false);

    /**
     * entry59 breaks the rising order of the name and description keys. Its 63 and 175 fill the
     * gap left between entry2 (62, 174) and entry3 (64, 176). Its place in the definitions array
     * is still fixed by its first argument, 59, and not by its keys.
     */
    private static Definition entry59 = new Definition(59, 63, 0, 8, 1, 23, 100,85,10,1, 175,  0, false,2, 0, false, 0, 5500, 0, 4, 6, 6, false);
    private static Definition entry60 = new Definition(60, 127,0, 6, 1, 26, 50, 100,0, 1, 239,  0, false,2, 0, false, 0, 6000, 1, 1, 3, 9, false);
    private static Definition entry61 = new Definition(61, 128,0, 5, 1, 26, 0, 100,0, 1, 240,  0, false,2, 0, false, 0, 5000, 1, 1, 4, 4 ,false);
    private static Definition entry62 = new Definition(62, 129,0, 5, 1, 26, 0, 100,0, 1, 241,  0, false,2, 0, false, 0, 7000, 2, 1, 4, 3 ,false);
    private static Definition entry63 = new Definition(63, 130,0, 6, 1, 23, 30, 85,50,1, 242,  0, false,2, 0, false, 0, 5000, 0, 3, 4, 8, false);
    private static Definition entry64 = new Definition(64, 131,0, 7, 1, 23, 75, 85,0, 2, 243,  0, false,2, 0, false, 0, 5000, 0, 2, 7, 4, false);
    private static Definition entry65 = new Definition(65, 132,0, 6, 1, 19, 50, 75, 0,1, 244,  0, false,2, 0, false, 0, 5000, 1, 3, 4, 8 ,false);
    private static Definition entry66 = new Definition(66, 133,0, 4, 1, 19, 50, 75, 70,3, 245,  0, false,2, 0, false, 0, 5000, 0, 2, 4, -1 ,false);
    private static Definition entry67 = new Definition(67, 134,0, 7, 1, 19, 50, 75,0, 1, 246,  0, false,2, 0, false, 0, 5000, 0, 5, 4, 7, false);
    private static Definition entry68 = new Definition(68, 135,0, 6, 1, 25, 75, 100,0,1, 247,  0, false,1, 0, false, 0, 5000, 1, 1, 1, -1 ,false);
    private static Definition entry69 = new Definition(69, 136,0, 5, 1, 19, 30, 75, 90,3, 248,  0, false,2, 0, false, 0, 4000, 0, 3, 3, 1, false);
    private static Definition entry70 = new Definition(70, 137,0, 4, 1, 19, 30, 85, 30,3, 249,  0, false,2, 0, false, 0, 5000, 0, 2, 6, 9, false);
    private static Definition entry71 = new Definition(71, 138,0, 8, 1, 23, 50, 75,0, 2, 250,  0, false,2, 0, false, 0, 4500, 1, 3, 3, 8, false);
    private static Definition entry72 = new Definition(72, 139,1, 5, 1, 18, 50, 100,80,3, 251,  0, false,2, 0, false, 0, 4000, 0, 1, 1, -1, false);
    private static Definition entry73 = new Definition(73, 140,0, 8, 1, 19, 50, 75,20,3, 252,  0, false,2, 0, false, 0, 5000, 0, 6, 4, 2 , false);
    private static Definition entry74 = new Definition(74, 141,0, 10,1, 23, 15, 85,0, 3, 253,  0, false,2, 0, false, 0, 5000, 1, 1, 3, 7, false);
    private static Definition entry75 = new Definition(75, 142,0, 9, 1, 23, 50, 75,0, 3, 254,  0, false,2, 0, false, 0, 5000, 0, 2, 7, 1, false);
    private static Definition entry76 = new Definition(76, 143,0, 10,1, 23, 15, 75,0, 3, 255,  0, false,1, 0, false, 0, 5000, 0, 1, 7, 1, false);
    private static Definition entry77 = new Definition(77, 144,0, 6, 1, 25, 75, 80,0, 2, 256,  0, false,2, 0, false, 0, 4500, 2, 1, 4, 2, false);
     private static Definition entry78 = new Definition(78, 145,1, 4, 2, 5,  0, 0, 0, 2, 257,  0, false,1, 0, false, 0, 5000, 0, 3, 0, -1, false);
    private static Definition entry79 = new Definition(79, 146,4, 4, 1, 0,  0, 0, 0, 1, 258,  0, false,2, 0, false, 0, 5000, 0, 0, 5, -1, false);
    private static Definition entry80 = new Definition(80, 147,0, 6, 1, 18, 90,100,0, 2, 259,  0, false,1, 0, false, 0, 5000, 0, 2, 10, 1, false);
    private static Definition entry81 = new Definition(81, 148,1, 4, 2, 9,  0, 0, 0, 1, 260,  0, false,1, 0, false, 0, 6000, 0, 3, 10, 7, false);
    private static Definition entry82 = new Definition(82, 149,3, 6, 2, 6, 100,0, 70,2, 261,  0, false,2, 0, false, 0, 6000, 0, 0, 10, -1, false);
    private static Definition entry83 = new Definition(83, 150,3, 4, 1, 12, 300,0, 0, 1, 262,  0, false,2, 0, false, 0, 5000, 0, 0, 10, -1, false);
    private static Definition entry84 = new Definition(84, 151,1, 8, 2, 11, 0, 0, 0, 3, 263,  0, false,1, 0, false, 0, 5000, 0, 0, 10, -1, false);
    private static Definition entry85 = new Definition(85, 153,2, 6, 1, 13, 100,0, 0, 1, 265,  0, false,1, 0, false, 0, 7000, 0, 0, 10, -1, false);
    private static Definition entry86 = new Definition(86, 155,2, 0, 1, 5,  5, 0, 0, 2, 267,  0, false,2, 0, false, 0, 4500, 0, 0, 0, -1, false);
    private static Definition entry87 = new Definition(87, 158,2, 0, 1, 5,  8, 0, 0, 1, 270,  0, false,2, 0, false, 0, 6000, 0, 0, 0, -1, false);
    private static Definition entry88 = new Definition(88, 160, 2, 0, 1, 5,  12, 0, 0, 2, 272,  0, false,1, 0, false, 0, 8000, 0, 0, 0, -1, false);
    private static Definition entry89 = new Definition(89, 162, 4, 4, 1, 0,  0, 0, 0, 3, 274,  0, false,1, 0, false, 0, 5000, 0, 0, 6, -1, false);
    /**
     * entry90 is the only row with 3 as the nineteenth argument. In every other row that argument
     * is 0, 1 or 2.
     */
    private static Definition entry90 = new Definition(90, 163, 4, 10, 1, 25, 200, 100, 0, 3, 275,  0, false,1, 0, false, 0, 5000, 3, 1, 10, 2, false);
    /**
     * entry91 also breaks key order. It takes keys 118 and 230, the values skipped between entry50
     * (117, 229) and entry51 (119, 231). Sorting rows by key therefore gives a different order
     * from sorting them by first argument.
     */
    private static Definition entry91 = new Definition(91, 118,4, 3, 1, 17, 50, 100,0, 3, 230,  0, false,1, 0, false, 0, 5000, 0, 5, 10, -1, false);
    private static Definition entry92 = new Definition(92, 164,4, 10,1, 16, 0, 0, 0, 3, 276,  0, false,1, 0, false, 0, 5000, 2, 0, 10, 4, false);
    private static Definition entry93 = new Definition(93, 165,4, 6, 1, 0,  0, 0, 0, 2, 277,  0, false,2, 0, false, 0, 5000, 0, 0, 5, -1, false);
    private static Definition entry94 = new Definition(94, 166,4, 4, 1, 0,  0, 0, 0, 3, 278,  0, false,1, 0, false, 0, 5000, 0, 0, 7, -1, false);
    private static Definition entry95 = new Definition(95, 167,0, 5, 1, 19, 0, 75,0, 2, 279,  0, false,2, 0, false, 0, 5000, 0, 2, 5, 4, false);
    private static Definition entry96 = new Definition(96, 168,0, 6, 1, 23, 30, 60,0, 2, 280,  0, false,2, 0, false, 0, 5000, 1, 3, 3, 7, false);
    private static Definition entry97 = new Definition(97, 169,0, 14,1, 23, 50, 85,0, 3, 281,  0, false,1, 0, false, 0, 5000, 0, 2, 6, 9, false);
    private static Definition entry98 = new Definition(98, 170,0, 7, 1, 23, 75, 75,0, 1, 282,  0, false,2, 0, false, 0, 5000, 1, 1, 3, 7 ,false);
    /**
     * entry99 and entry100 are the only rows whose eighteenth argument reaches 15000. Every other
     * row stays between 2000 and 8000 there, and every value in the table is a multiple of 500.
     */
    private static Definition entry99 = new Definition(99, 171,0, 7, 1, 27, 150,75,0, 2, 283,  0, false,2, 0, false, 0, 15000,1, 2, 10, -1,false);
    private static Definition entry100 = new Definition(100,172,0, 7, 1, 27, 200,100,0, 1, 284,  0, false,2, 0, false, 0, 15000,2, 1, 7, 9, false);



    /**
     * The array is filled when the class initializes, so it holds whatever objects the entry
     * fields referenced at that moment. Assigning a new Definition to an entry field afterwards
     * would leave this array unchanged. Because index i holds the row with first argument i + 1,
     * an index computed from a first argument of 0, or of 101 and above, falls outside the array
     * and throws ArrayIndexOutOfBoundsException. The final modifier fixes only the array
     * reference, not the slots inside it.
     */
    public static final Definition[] definitions = {
            entry1, entry2, entry3, entry4, entry5, entry6, entry7, entry8, entry9, entry10,
            entry11, entry12, entry13, entry14, entry15, entry16, entry17, entry18, entry19, entry20,
            entry21, entry22, entry23, entry24, entry25, entry26, entry27, entry28, entry29, entry30,
            entry31, entry32, entry33, entry34, entry35, entry36, entry37, entry38, entry39, entry40,
            entry41, entry42, entry43, entry44, entry45, entry46, entry47, entry48, entry49, entry50,
            entry51, entry52, entry53, entry54, entry55, entry56, entry57, entry58, entry59, entry60,
            entry61, entry62, entry63, entry64, entry65, entry66, entry67, entry68, entry69, entry70,
            entry71, entry72, entry73, entry74, entry75, entry76, entry77, entry78, entry79, entry80,
            entry81, entry82, entry83, entry84, entry85, entry86, entry87, entry88, entry89, entry90,
            entry91, entry92, entry93, entry94, entry95, entry96, entry97, entry98, entry99, entry100
    };

    /**
     * codeCards and characterNames both hold six elements and are read side by side by index.
     * Keep the two arrays the same length and order.
     */
    public static final int[] codeCards = {47, 48, 49, 50, 37, 43};
    /**
     * Index-based pairing puts CHIEF with codeCards value 47 at index 0 and SHADOW with 43 at
     * index 5. Reordering, inserting or removing an element in only one of the two arrays shifts
     * every later pairing. Any such change to one array needs the same change to the other.
     */
    public static final String[] characterNames = {"CHIEF", "RUNDEL", "HANZO", "MENTAL", "NOODLE", "SHADOW"};
}

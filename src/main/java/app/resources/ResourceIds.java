/*
 * Holds fixed lookup data and no behaviour: int constants with small non-negative values, and
 * static int arrays of much larger values. A caller picks one array and reads a single element,
 * using a constant as its zero-based position. Nothing in the class ties a constant to a
 * particular array, so that pairing lives entirely in the calling code. The same value recurs in
 * many arrays at different positions, and many constants share a value, so neither a value nor a
 * position identifies an entry without knowing which array is meant. No field is reassigned after
 * class initialization by the code here.
 */
package app.resources;

/**
 * Styled-attribute tables: attribute id arrays and index constants into them.
 */
public final class ResourceIds {
  /**
   * Each ID_ field is a compile-time constant, so javac copies its value into every class that
   * reads it. A changed value here reaches those readers only after they are recompiled. Reading
   * one does not trigger initialization of this class or the building of its arrays. As a
   * zero-based position, 4 selects the fifth element: STYLEABLE_a[4] is 2130968870. Any array used
   * with it therefore needs at least 5 entries.
   */
  public static final int ID_A = 4;

  /**
   * The suffix-0 values rise by one from 17 here to 37 at ID_U0, jump to 39 at ID_V0, reach 41 at
   * ID_X0, and then start over at 0 with ID_Z0. Position 41 is the last one in a 42-entry array
   * such as STYLEABLE_j0.
   */
  public static final int ID_A0 = 17;

  /**
   * Constants with the suffix 2 restart more than once: ID_D2, ID_X2, ID_d2 and ID_z2 are all 0,
   * so a shared suffix neither orders the values nor keeps them distinct.
   */
  public static final int ID_A2 = 1;

  public static final int ID_A4 = 3;

  /**
   * In the suffix-5 group, ID_E5 to ID_N5 climb from 1 to 10, then ID_O5 is 12 and ID_P5 is 14, so
   * none of those constants takes 11 or 13. An array read with ID_P5 still needs at least 15
   * entries.
   */
  public static final int ID_A5 = 24;

  /**
   * ID_A6 (33) to ID_X6 (56) rise by one per letter. Using ID_X6 needs an array of at least 57
   * entries, and only STYLEABLE_u (127), STYLEABLE_s1 (124), STYLEABLE_v1 (122), STYLEABLE_t1
   * (115), STYLEABLE_r2 (76) and STYLEABLE_S5 (67) are that long. Applying it to any other table
   * throws ArrayIndexOutOfBoundsException.
   */
  public static final int ID_A6 = 33;

  public static final int ID_B = 5;

  public static final int ID_B0 = 18;

  public static final int ID_B2 = 2;

  /**
   * Zero selects the first element and is in range for every array below except STYLEABLE_d, which
   * has no elements and throws ArrayIndexOutOfBoundsException even for 0.
   */
  public static final int ID_B3 = 0;

  public static final int ID_B4 = 4;

  public static final int ID_B5 = 25;

  public static final int ID_B6 = 34;

  public static final int ID_C = 6;

  public static final int ID_C0 = 19;

  public static final int ID_C3 = 1;

  public static final int ID_C4 = 5;

  public static final int ID_C6 = 35;

  public static final int ID_D = 7;

  public static final int ID_D0 = 20;

  /**
   * ID_D1, ID_D2 and ID_D5 all hold 0. They are separate constants, so editing one leaves the
   * others alone, but code comparing two of them sees them as equal. A switch with case labels for
   * two of them would fail to compile because of the duplicate label.
   */
  public static final int ID_D1 = 0;

  public static final int ID_D2 = 0;

  public static final int ID_D4 = 6;

  public static final int ID_D5 = 0;

  public static final int ID_D6 = 36;

  public static final int ID_E = 8;

  public static final int ID_E0 = 21;

  public static final int ID_E1 = 1;

  public static final int ID_E2 = 1;

  public static final int ID_E3 = 0;

  public static final int ID_E4 = 7;

  public static final int ID_E5 = 1;

  public static final int ID_E6 = 37;

  public static final int ID_F = 9;

  public static final int ID_F0 = 22;

  public static final int ID_F2 = 2;

  public static final int ID_F3 = 1;

  public static final int ID_F4 = 8;

  public static final int ID_F5 = 2;

  public static final int ID_F6 = 38;

  public static final int ID_G = 10;

  public static final int ID_G0 = 23;

  public static final int ID_G1 = 0;

  public static final int ID_G2 = 3;

  public static final int ID_G4 = 9;

  public static final int ID_G5 = 3;

  public static final int ID_G6 = 39;

  public static final int ID_H = 11;

  public static final int ID_H0 = 24;

  public static final int ID_H1 = 1;

  public static final int ID_H2 = 4;

  public static final int ID_H3 = 0;

  public static final int ID_H5 = 4;

  public static final int ID_H6 = 40;

  public static final int ID_I0 = 25;

  public static final int ID_I1 = 2;

  public static final int ID_I2 = 5;

  public static final int ID_I3 = 1;

  public static final int ID_I5 = 5;

  public static final int ID_I6 = 41;

  public static final int ID_J0 = 26;

  public static final int ID_J1 = 3;

  public static final int ID_J2 = 6;

  public static final int ID_J3 = 2;

  public static final int ID_J5 = 6;

  public static final int ID_J6 = 42;

  public static final int ID_K0 = 27;

  public static final int ID_K1 = 4;

  public static final int ID_K2 = 7;

  public static final int ID_K5 = 7;

  public static final int ID_K6 = 43;

  public static final int ID_L0 = 28;

  public static final int ID_L1 = 5;

  public static final int ID_L2 = 8;

  public static final int ID_L3 = 0;

  public static final int ID_L4 = 0;

  public static final int ID_L5 = 8;

  public static final int ID_L6 = 44;

  /**
   * ID_M to ID_Z take every value from 0 to 13 in declaration order, while ID_A to ID_H cover 4 to
   * 11. So ID_A and ID_Q are both 4, and ID_H and ID_X are both 11; the letter alone does not give
   * a distinct position.
   */
  public static final int ID_M = 0;

  public static final int ID_M0 = 29;

  public static final int ID_M1 = 6;

  public static final int ID_M2 = 9;

  public static final int ID_M3 = 1;

  public static final int ID_M4 = 1;

  public static final int ID_M5 = 9;

  public static final int ID_M6 = 45;

  public static final int ID_N = 1;

  public static final int ID_N0 = 30;

  public static final int ID_N1 = 7;

  public static final int ID_N2 = 10;

  public static final int ID_N3 = 2;

  public static final int ID_N4 = 2;

  public static final int ID_N5 = 10;

  public static final int ID_N6 = 46;

  public static final int ID_O = 2;

  public static final int ID_O0 = 31;

  public static final int ID_O1 = 8;

  public static final int ID_O2 = 11;

  public static final int ID_O4 = 3;

  public static final int ID_O5 = 12;

  public static final int ID_O6 = 47;

  public static final int ID_P = 3;

  public static final int ID_P0 = 32;

  public static final int ID_P1 = 9;

  public static final int ID_P2 = 12;

  public static final int ID_P4 = 4;

  public static final int ID_P5 = 14;

  public static final int ID_P6 = 48;

  public static final int ID_Q = 4;

  public static final int ID_Q0 = 33;

  public static final int ID_Q1 = 10;

  public static final int ID_Q2 = 13;

  public static final int ID_Q3 = 0;

  public static final int ID_Q4 = 5;

  public static final int ID_Q6 = 49;

  public static final int ID_R = 5;

  public static final int ID_R0 = 34;

  public static final int ID_R1 = 11;

  public static final int ID_R2 = 14;

  public static final int ID_R3 = 1;

  public static final int ID_R4 = 6;

  public static final int ID_R5 = 0;

  public static final int ID_R6 = 50;

  public static final int ID_S = 6;

  public static final int ID_S0 = 35;

  public static final int ID_S1 = 12;

  public static final int ID_S2 = 15;

  public static final int ID_S3 = 2;

  public static final int ID_S4 = 7;

  public static final int ID_S6 = 51;

  public static final int ID_T = 7;

  public static final int ID_T0 = 36;

  /**
   * In the suffix-1 run that climbs from ID_H1 (1) to ID_S1 (12), the next value is 15 rather than
   * 13, so no constant of that run reads position 13 or 14. ID_U1 (16) needs an array of at least
   * 17 entries.
   */
  public static final int ID_T1 = 15;

  public static final int ID_T2 = 16;

  public static final int ID_T3 = 3;

  /**
   * Starting from 0 here, the sequence continues with ID_U5 to ID_Z5 (1 to 6), ID_a6 to ID_z6 (7
   * to 32), ID_A6 to ID_X6 (33 to 56), ID_Y6 and ID_Z6 (59, 60) and ID_a7 to ID_f7 (61 to 66).
   * Together they form one rising run that skips only 57 and 58. Nothing here derives one constant
   * from another, so inserting a value means renumbering every later one by hand.
   */
  public static final int ID_T5 = 0;

  public static final int ID_T6 = 52;

  public static final int ID_U = 8;

  public static final int ID_U0 = 37;

  public static final int ID_U1 = 16;

  /**
   * ID_U2 is 19 while ID_T2 before it is 16, so this run never reaches 17 or 18. ID_V2 at 20 is
   * the last valid position of a 21-entry array such as STYLEABLE_C2, STYLEABLE_n2 or
   * STYLEABLE_p2.
   */
  public static final int ID_U2 = 19;

  public static final int ID_U3 = 4;

  public static final int ID_U5 = 1;

  public static final int ID_U6 = 53;

  public static final int ID_V = 9;

  public static final int ID_V0 = 39;

  public static final int ID_V2 = 20;

  public static final int ID_V5 = 2;

  public static final int ID_V6 = 54;

  public static final int ID_W = 10;

  public static final int ID_W0 = 40;

  public static final int ID_W1 = 0;

  public static final int ID_W5 = 3;

  public static final int ID_W6 = 55;

  public static final int ID_X = 11;

  public static final int ID_X0 = 41;

  public static final int ID_X2 = 0;

  public static final int ID_X5 = 4;

  public static final int ID_X6 = 56;

  public static final int ID_Y = 12;

  public static final int ID_Y1 = 0;

  public static final int ID_Y2 = 1;

  public static final int ID_Y5 = 5;

  public static final int ID_Y6 = 59;

  public static final int ID_Z = 13;

  public static final int ID_Z0 = 0;

  public static final int ID_Z1 = 1;

  public static final int ID_Z2 = 2;

  public static final int ID_Z5 = 6;

  public static final int ID_Z6 = 60;

  public static final int ID_a0 = 14;

  public static final int ID_a1 = 1;

  public static final int ID_a6 = 7;

  /**
   * The suffix-7 values climb from 61 here to 66 at ID_f7 before restarting at 0 with ID_h7. 66 is
   * the largest value in the class. STYLEABLE_S5 has 67 entries, so 66 is its last valid position
   * and 67 would be out of range.
   */
  public static final int ID_a7 = 61;

  public static final int ID_b0 = 15;

  public static final int ID_b1 = 2;

  public static final int ID_b3 = 1;

  public static final int ID_b6 = 8;

  public static final int ID_b7 = 62;

  public static final int ID_c0 = 16;

  public static final int ID_c1 = 3;

  public static final int ID_c3 = 2;

  /**
   * ID_c5 to ID_z5 take every value from 0 to 23 without a gap, so they all fit an array of 24 or
   * more entries such as STYLEABLE_a (29). ID_z5 would overrun STYLEABLE_t, whose 22 entries end
   * at position 21.
   */
  public static final int ID_c5 = 0;

  public static final int ID_c6 = 9;

  public static final int ID_c7 = 63;

  public static final int ID_d0 = 17;

  public static final int ID_d1 = 4;

  public static final int ID_d2 = 0;

  public static final int ID_d3 = 3;

  public static final int ID_d5 = 1;

  public static final int ID_d6 = 10;

  public static final int ID_d7 = 64;

  public static final int ID_e0 = 18;

  public static final int ID_e1 = 5;

  public static final int ID_e2 = 1;

  public static final int ID_e3 = 4;

  public static final int ID_e5 = 2;

  public static final int ID_e6 = 11;

  public static final int ID_e7 = 65;

  public static final int ID_f0 = 19;

  public static final int ID_f1 = 6;

  public static final int ID_f2 = 2;

  /**
   * In the lowercase suffix-3 run, ID_b3 (1) to ID_e3 (4) are followed by 6 here, so 5 is skipped.
   * It is taken only by ID_p3, after the run restarts at 0 with ID_k3.
   */
  public static final int ID_f3 = 6;

  public static final int ID_f5 = 3;

  public static final int ID_f6 = 12;

  public static final int ID_f7 = 66;

  public static final int ID_g0 = 20;

  public static final int ID_g3 = 7;

  public static final int ID_g5 = 4;

  public static final int ID_g6 = 13;

  public static final int ID_h3 = 8;

  public static final int ID_h5 = 5;

  public static final int ID_h6 = 14;

  public static final int ID_h7 = 0;

  public static final int ID_i1 = 0;

  public static final int ID_i3 = 9;

  public static final int ID_i5 = 6;

  public static final int ID_i6 = 15;

  public static final int ID_i7 = 1;

  public static final int ID_j1 = 1;

  public static final int ID_j5 = 7;

  public static final int ID_j6 = 16;

  public static final int ID_j7 = 2;

  public static final int ID_k0 = 0;

  public static final int ID_k3 = 0;

  public static final int ID_k5 = 8;

  public static final int ID_k6 = 17;

  public static final int ID_l0 = 1;

  public static final int ID_l1 = 0;

  public static final int ID_l3 = 1;

  public static final int ID_l5 = 9;

  public static final int ID_l6 = 18;

  /**
   * ID_k0 (0) and ID_l0 (1) are followed by 3 here, so 2 is missing from this suffix-0 run, which
   * then rises by one up to 16 at ID_z0.
   */
  public static final int ID_m0 = 3;

  public static final int ID_m1 = 1;

  public static final int ID_m3 = 2;

  public static final int ID_m5 = 10;

  public static final int ID_m6 = 19;

  public static final int ID_n = 0;

  public static final int ID_n0 = 4;

  public static final int ID_n1 = 2;

  public static final int ID_n3 = 3;

  public static final int ID_n5 = 11;

  public static final int ID_n6 = 20;

  public static final int ID_o = 1;

  public static final int ID_o0 = 5;

  public static final int ID_o3 = 4;

  /**
   * ID_o4, ID_u4 and ID_x4 are each 0, and ID_y4 and ID_z4 give 1 and 2. The uppercase ID_L4 to
   * ID_S4 run from 0 to 7 on their own, so ID_o4 and ID_L4 select the same position.
   */
  public static final int ID_o4 = 0;

  public static final int ID_o5 = 12;

  public static final int ID_o6 = 21;

  public static final int ID_p = 2;

  public static final int ID_p0 = 6;

  public static final int ID_p3 = 5;

  public static final int ID_p5 = 13;

  public static final int ID_p6 = 22;

  public static final int ID_q0 = 7;

  public static final int ID_q3 = 6;

  public static final int ID_q5 = 14;

  public static final int ID_q6 = 23;

  public static final int ID_r0 = 8;

  public static final int ID_r3 = 7;

  public static final int ID_r5 = 15;

  public static final int ID_r6 = 24;

  public static final int ID_s0 = 9;

  public static final int ID_s3 = 8;

  public static final int ID_s5 = 16;

  public static final int ID_s6 = 25;

  public static final int ID_t0 = 10;

  public static final int ID_t3 = 9;

  public static final int ID_t5 = 17;

  public static final int ID_t6 = 26;

  public static final int ID_u0 = 11;

  public static final int ID_u4 = 0;

  public static final int ID_u5 = 18;

  public static final int ID_u6 = 27;

  public static final int ID_v0 = 12;

  public static final int ID_v5 = 19;

  public static final int ID_v6 = 28;

  /**
   * ID_w to ID_z give 0 to 3, the same values as ID_M to ID_P. All four fit any array of at least
   * 4 entries, such as STYLEABLE_q or STYLEABLE_r.
   */
  public static final int ID_w = 0;

  public static final int ID_w0 = 13;

  public static final int ID_w3 = 0;

  public static final int ID_w5 = 20;

  public static final int ID_w6 = 29;

  public static final int ID_x = 1;

  public static final int ID_x0 = 14;

  public static final int ID_x3 = 1;

  public static final int ID_x4 = 0;

  public static final int ID_x5 = 21;

  public static final int ID_x6 = 30;

  public static final int ID_y = 2;

  public static final int ID_y0 = 15;

  public static final int ID_y3 = 2;

  public static final int ID_y4 = 1;

  public static final int ID_y5 = 22;

  public static final int ID_y6 = 31;

  public static final int ID_z = 3;

  public static final int ID_z0 = 16;

  public static final int ID_z2 = 0;

  public static final int ID_z4 = 2;

  public static final int ID_z5 = 23;

  public static final int ID_z6 = 32;

  /**
   * Array fields are built in the static initializer the first time the class is initialized.
   * final fixes only the reference: elements can still be assigned, and because the field is
   * static, such a write is seen by every reader. This table has 29 entries in ascending order, so
   * valid positions are 0 to 28; a value such as ID_A6 (33) throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] STYLEABLE_a = new int[]{
    2130968646, 2130968655, 2130968656,
    2130968869, 2130968870, 2130968871,
    2130968872, 2130968873, 2130968874,
    2130968912, 2130968931, 2130968932,
    2130968971, 2130969081, 2130969088,
    2130969095, 2130969096, 2130969106,
    2130969126, 2130969158, 2130969297,
    2130969444, 2130969494, 2130969504,
    2130969505, 2130969611, 2130969615,
    2130969747, 2130969760 };

  /**
   * A single element, so 0 is its only valid position. The same value also opens STYLEABLE_t2,
   * STYLEABLE_x1 and STYLEABLE_h4, at position 0 in each.
   */
  public static final int[] STYLEABLE_b = new int[]{16842931};

  /**
   * Its one value reappears at other positions: element 0 of STYLEABLE_i0, element 4 of
   * STYLEABLE_l7 and element 11 of STYLEABLE_s1. The position needed to reach it therefore depends
   * on which table is read.
   */
  public static final int[] STYLEABLE_c = new int[]{16843071};

  /**
   * Zero length: a loop over it runs no times, and any index, 0 included, throws
   * ArrayIndexOutOfBoundsException. No ID_ constant can be applied to it.
   */
  public static final int[] STYLEABLE_d = new int[]{};

  /**
   * Shares its first two values with STYLEABLE_a at the same positions 0 and 1. However,
   * 2130969081 is at position 3 here and 13 there, so a position valid for one table does not
   * carry over to the other.
   */
  public static final int[] STYLEABLE_e = new int[]{
    2130968646, 2130968655, 2130968806,
    2130969081, 2130969615, 2130969760 };

  public static final int[] STYLEABLE_f = new int[]{2130968994, 2130969132};

  public static final int[] STYLEABLE_g = new int[]{
    16842994, 2130968711, 2130968712,
    2130969284, 2130969285, 2130969440,
    2130969563, 2130969567 };

  /**
   * Holds the same six values in the same order as STYLEABLE_V4, yet the two are distinct array
   * objects. STYLEABLE_h == STYLEABLE_V4 is false while Arrays.equals on them is true, and
   * assigning an element of one leaves the other unchanged.
   */
  public static final int[] STYLEABLE_h = new int[]{
    16843036, 16843156, 16843157,
    16843158, 16843532, 16843533 };

  /**
   * 16843161 is element 1 here, element 0 of STYLEABLE_j and the only element of STYLEABLE_W4, so
   * reading it takes a different position in each table.
   */
  public static final int[] STYLEABLE_i = new int[]{16842960, 16843161};

  public static final int[] STYLEABLE_j = new int[]{
    16843161, 16843849, 16843850,
    16843851 };

  /**
   * The first three values are near 16.8 million and the rest above 2.13 billion, still below
   * Integer.MAX_VALUE (2147483647), so all fit in int. 16842964 at position 0 also opens
   * STYLEABLE_C2 and STYLEABLE_q7, and is element 1 of STYLEABLE_h4.
   */
  public static final int[] STYLEABLE_k = new int[]{
    16842964, 16843919, 16844096,
    2130968971, 2130968995, 2130969271,
    2130969272, 2130969601 };

  public static final int[] STYLEABLE_l = new int[]{
    2130969595, 2130969596, 2130969598,
    2130969599 };

  public static final int[] STYLEABLE_m = new int[]{
    2130969266, 2130969267, 2130969268 };

  /**
   * STYLEABLE_q and STYLEABLE_r have four entries each, so positions 0 to 3 are valid in both.
   * STYLEABLE_r's first element, 16843074, is element 2 of STYLEABLE_Y4.
   */
  public static final int[] STYLEABLE_q = new int[]{
    16843033, 2130969586, 2130969745,
    2130969746 };

  public static final int[] STYLEABLE_r = new int[]{
    16843074, 2130969741, 2130969742,
    2130969743 };

  /**
   * 16842804 opens this table and also STYLEABLE_t, STYLEABLE_j0, STYLEABLE_K3, STYLEABLE_g7 and
   * STYLEABLE_l7, at position 0 in all six. Here it is followed by six further values, for seven
   * entries.
   */
  public static final int[] STYLEABLE_s = new int[]{
    16842804, 16843117, 16843118,
    16843119, 16843120, 16843666,
    16843667 };

  /**
   * 22 entries, positions 0 to 21. The values 2130969057, 2130969066, 2130969661 and 2130969716
   * sit at positions 16, 17, 20 and 21 here but at 12 to 15 in STYLEABLE_C5. 2130969277 is element
   * 19 here and element 2 of both STYLEABLE_G3 and STYLEABLE_K3.
   */
  public static final int[] STYLEABLE_t = new int[]{
    16842804, 2130968640, 2130968641,
    2130968642, 2130968643, 2130968644,
    2130968947, 2130968948, 2130968950,
    2130968951, 2130968954, 2130968955,
    2130968958, 2130968960, 2130968975,
    2130969024, 2130969057, 2130969066,
    2130969186, 2130969277, 2130969661,
    2130969716 };

  /**
   * The largest table, with 127 entries and valid positions 0 to 126. Its values rise throughout,
   * two below 17 million first and the rest from 2130968581 upward, so Arrays.binarySearch can
   * locate a value's position in it.
   */
  public static final int[] STYLEABLE_u = new int[]{
    16842839, 16842926, 2130968581,
    2130968582, 2130968583, 2130968584,
    2130968585, 2130968586, 2130968587,
    2130968588, 2130968589, 2130968590,
    2130968591, 2130968592, 2130968593,
    2130968595, 2130968596, 2130968597,
    2130968598, 2130968599, 2130968600,
    2130968601, 2130968602, 2130968603,
    2130968604, 2130968605, 2130968606,
    2130968607, 2130968608, 2130968609,
    2130968610, 2130968611, 2130968612,
    2130968613, 2130968617, 2130968619,
    2130968620, 2130968621, 2130968622,
    2130968639, 2130968686, 2130968704,
    2130968705, 2130968706, 2130968707,
    2130968708, 2130968714, 2130968715,
    2130968754, 2130968764, 2130968819,
    2130968820, 2130968821, 2130968823,
    2130968824, 2130968825, 2130968826,
    2130968843, 2130968845, 2130968856,
    2130968884, 2130968928, 2130968929,
    2130968930, 2130968937, 2130968942,
    2130968964, 2130968965, 2130968968,
    2130968969, 2130968970, 2130969095,
    2130969119, 2130969280, 2130969281,
    2130969282, 2130969283, 2130969286,
    2130969287, 2130969288, 2130969289,
    2130969290, 2130969291, 2130969292,
    2130969293, 2130969294, 2130969470,
    2130969471, 2130969472, 2130969493,
    2130969495, 2130969512, 2130969514,
    2130969515, 2130969516, 2130969539,
    2130969541, 2130969542, 2130969543,
    2130969578, 2130969579, 2130969622,
    2130969684, 2130969686, 2130969687,
    2130969688, 2130969690, 2130969691,
    2130969692, 2130969693, 2130969704,
    2130969705, 2130969776, 2130969777,
    2130969780, 2130969781, 2130969814,
    2130969828, 2130969829, 2130969830,
    2130969831, 2130969832, 2130969833,
    2130969834, 2130969835, 2130969836,
    2130969837 };

  public static final int[] STYLEABLE_v = new int[]{
    2130968647, 2130968659, 2130968660,
    2130968662, 2130968663, 2130968664,
    2130969097, 2130969098, 2130969345,
    2130969450, 2130969812, 2130969813 };

  /**
   * 2130969789 is element 6 here but element 18 of STYLEABLE_I4.
   */
  public static final int[] STYLEABLE_I = new int[]{
    16843065, 2130969086, 2130969127,
    2130969389, 2130969553, 2130969555,
    2130969789, 2130969792, 2130969794 };

  /**
   * The last three values, 2130969463, 2130969465 and 2130969466, are at positions 9 to 11 here,
   * 16 to 18 in STYLEABLE_L and 3 to 5 in STYLEABLE_l2. 2130968657 is element 0 here and element 3
   * of STYLEABLE_L.
   */
  public static final int[] STYLEABLE_J = new int[]{
    2130968657, 2130968971, 2130969012,
    2130969013, 2130969014, 2130969015,
    2130969016, 2130969089, 2130969443,
    2130969463, 2130969465, 2130969466 };

  public static final int[] STYLEABLE_K = new int[]{16843072, 2130969152};

  /**
   * STYLEABLE_l2's seven values appear here consecutively and in the same order at positions 13 to
   * 19, so an l2 position plus 13 gives the matching position here. That offset holds only while
   * neither array is reordered.
   */
  public static final int[] STYLEABLE_L = new int[]{
    16843039, 16843040, 16843840,
    2130968657, 2130968671, 2130968672,
    2130968673, 2130968674, 2130968675,
    2130968677, 2130968678, 2130968679,
    2130969074, 2130969302, 2130969303,
    2130969304, 2130969463, 2130969465,
    2130969466, 2130969469, 2130969547,
    2130969550 };

  public static final int[] STYLEABLE_h0 = new int[]{2130968625};

  /**
   * Thirteen entries opening with 16843071 and 16843072. The same pair sits at positions 11 and 12
   * of STYLEABLE_s1 and 4 and 5 of STYLEABLE_l7.
   */
  public static final int[] STYLEABLE_i0 = new int[]{
    16843071, 16843072, 2130968731,
    2130968732, 2130968733, 2130968735,
    2130968736, 2130968737, 2130968875,
    2130968876, 2130968878, 2130968879,
    2130968881 };

  /**
   * 42 entries, positions 0 to 41. 16843039 is element 4 here, while STYLEABLE_L has it at 0 and
   * STYLEABLE_s1 at 9.
   */
  public static final int[] STYLEABLE_j0 = new int[]{
    16842804, 16842901, 16842904,
    16842923, 16843039, 16843087,
    16843237, 2130968757, 2130968758,
    2130968762, 2130968763, 2130968765,
    2130968766, 2130968767, 2130968769,
    2130968770, 2130968771, 2130968772,
    2130968773, 2130968774, 2130968775,
    2130968780, 2130968781, 2130968782,
    2130968784, 2130968799, 2130968800,
    2130968801, 2130968802, 2130968803,
    2130968804, 2130968805, 2130968986,
    2130969087, 2130969107, 2130969111,
    2130969527, 2130969547, 2130969550,
    2130969560, 2130969706, 2130969721 };

  /**
   * Shares 2130969544 and 2130969569 with STYLEABLE_W2; here they are elements 4 and 6, there
   * elements 1 and 2.
   */
  public static final int[] STYLEABLE_Y0 = new int[]{
    2130968756, 2130968776, 2130968777,
    2130968778, 2130969544, 2130969568,
    2130969569 };

  public static final int[] STYLEABLE_g1 = new int[]{
    2130969128, 2130969130, 2130969131 };

  public static final int[] STYLEABLE_h1 = new int[]{2130968795, 2130968798};

  public static final int[] STYLEABLE_k1 = new int[]{
    2130968796, 2130969333, 2130969545 };

  /**
   * 23 entries. 2130969747 is element 18 here, element 27 of STYLEABLE_a and element 21 of
   * STYLEABLE_k7.
   */
  public static final int[] STYLEABLE_o1 = new int[]{
    2130968810, 2130968811, 2130968812,
    2130968882, 2130968997, 2130968998,
    2130968999, 2130969000, 2130969001,
    2130969002, 2130969003, 2130969004,
    2130969011, 2130969068, 2130969350,
    2130969534, 2130969536, 2130969602,
    2130969747, 2130969749, 2130969750,
    2130969757, 2130969775 };

  public static final int[] STYLEABLE_p1 = new int[]{2130969196, 2130969197};

  public static final int[] STYLEABLE_q1 = new int[]{
    16843173, 16843551, 16844359,
    2130968626, 2130969181 };

  public static final int[] STYLEABLE_r1 = new int[]{
    16843015, 2130968709, 2130968716,
    2130968717 };

  /**
   * 124 entries. It shares a long run from 2130969198 with STYLEABLE_t1, STYLEABLE_v1 and
   * STYLEABLE_r2. That value is element 55 here, 57 in t1, 59 in v1 and 16 in r2, because each
   * table has a different number of entries before it. A position computed for one of these four
   * does not fit the others.
   */
  public static final int[] STYLEABLE_s1 = new int[]{
    16842948, 16842960, 16842972,
    16842996, 16842997, 16842999,
    16843000, 16843001, 16843002,
    16843039, 16843040, 16843071,
    16843072, 16843551, 16843552,
    16843553, 16843554, 16843555,
    16843556, 16843557, 16843558,
    16843559, 16843560, 16843701,
    16843702, 16843770, 16843840,
    2130968629, 2130968630, 2130968666,
    2130968667, 2130968668, 2130968750,
    2130968864, 2130968865, 2130968946,
    2130969037, 2130969038, 2130969039,
    2130969040, 2130969041, 2130969042,
    2130969043, 2130969044, 2130969045,
    2130969046, 2130969047, 2130969048,
    2130969049, 2130969051, 2130969052,
    2130969053, 2130969054, 2130969055,
    2130969076, 2130969198, 2130969199,
    2130969200, 2130969201, 2130969202,
    2130969203, 2130969204, 2130969205,
    2130969206, 2130969207, 2130969208,
    2130969209, 2130969210, 2130969211,
    2130969212, 2130969213, 2130969214,
    2130969215, 2130969216, 2130969217,
    2130969218, 2130969219, 2130969220,
    2130969221, 2130969222, 2130969223,
    2130969224, 2130969225, 2130969226,
    2130969227, 2130969228, 2130969229,
    2130969230, 2130969231, 2130969232,
    2130969233, 2130969234, 2130969235,
    2130969236, 2130969237, 2130969238,
    2130969239, 2130969240, 2130969241,
    2130969242, 2130969243, 2130969245,
    2130969246, 2130969250, 2130969251,
    2130969252, 2130969253, 2130969254,
    2130969255, 2130969256, 2130969259,
    2130969270, 2130969422, 2130969423,
    2130969478, 2130969485, 2130969491,
    2130969506, 2130969507, 2130969508,
    2130969797, 2130969799, 2130969801,
    2130969819 };

  /**
   * 115 entries, positions 0 to 114. Element 1 here is 16842965, while in STYLEABLE_s1 and
   * STYLEABLE_v1 it is 16842960, so these tables diverge from their second entry on.
   */
  public static final int[] STYLEABLE_t1 = new int[]{
    16842948, 16842965, 16842966,
    16842967, 16842968, 16842969,
    16842972, 16842996, 16842997,
    16842998, 16842999, 16843000,
    16843001, 16843002, 16843039,
    16843040, 16843071, 16843072,
    16843699, 16843700, 16843701,
    16843702, 16843840, 16844091,
    16844092, 2130968666, 2130968667,
    2130968668, 2130968750, 2130968788,
    2130968789, 2130968790, 2130968791,
    2130968792, 2130968861, 2130968864,
    2130968865, 2130969037, 2130969038,
    2130969039, 2130969040, 2130969041,
    2130969042, 2130969043, 2130969044,
    2130969045, 2130969046, 2130969047,
    2130969048, 2130969049, 2130969051,
    2130969052, 2130969053, 2130969054,
    2130969055, 2130969076, 2130969189,
    2130969198, 2130969199, 2130969200,
    2130969201, 2130969202, 2130969203,
    2130969204, 2130969205, 2130969206,
    2130969207, 2130969208, 2130969209,
    2130969210, 2130969211, 2130969212,
    2130969213, 2130969214, 2130969215,
    2130969216, 2130969217, 2130969218,
    2130969219, 2130969220, 2130969221,
    2130969222, 2130969223, 2130969224,
    2130969225, 2130969226, 2130969227,
    2130969228, 2130969229, 2130969230,
    2130969231, 2130969232, 2130969233,
    2130969234, 2130969235, 2130969236,
    2130969237, 2130969238, 2130969239,
    2130969240, 2130969241, 2130969242,
    2130969243, 2130969245, 2130969246,
    2130969250, 2130969251, 2130969252,
    2130969253, 2130969254, 2130969255,
    2130969256, 2130969259, 2130969264,
    2130969270 };

  public static final int[] STYLEABLE_u1 = new int[]{
    2130968867, 2130969489 };

  /**
   * 122 entries. Elements 13 and 14, 16843189 and 16843190, are absent from STYLEABLE_s1, so
   * 16843551 is element 15 here but 13 there. Later differences widen that shift to four positions
   * by 2130969198.
   */
  public static final int[] STYLEABLE_v1 = new int[]{
    16842948, 16842960, 16842972,
    16842996, 16842997, 16842999,
    16843000, 16843001, 16843002,
    16843039, 16843040, 16843071,
    16843072, 16843189, 16843190,
    16843551, 16843552, 16843553,
    16843554, 16843555, 16843556,
    16843557, 16843558, 16843559,
    16843560, 16843701, 16843702,
    16843770, 16843840, 2130968629,
    2130968630, 2130968666, 2130968667,
    2130968668, 2130968750, 2130968860,
    2130968864, 2130968865, 2130968927,
    2130968946, 2130969037, 2130969038,
    2130969039, 2130969040, 2130969041,
    2130969042, 2130969043, 2130969044,
    2130969045, 2130969046, 2130969047,
    2130969048, 2130969049, 2130969051,
    2130969052, 2130969053, 2130969054,
    2130969055, 2130969076, 2130969198,
    2130969199, 2130969200, 2130969201,
    2130969202, 2130969203, 2130969204,
    2130969205, 2130969206, 2130969207,
    2130969208, 2130969209, 2130969210,
    2130969211, 2130969212, 2130969213,
    2130969214, 2130969215, 2130969217,
    2130969218, 2130969219, 2130969220,
    2130969221, 2130969222, 2130969223,
    2130969224, 2130969225, 2130969226,
    2130969227, 2130969228, 2130969229,
    2130969230, 2130969231, 2130969232,
    2130969233, 2130969234, 2130969235,
    2130969236, 2130969237, 2130969238,
    2130969240, 2130969241, 2130969242,
    2130969243, 2130969245, 2130969246,
    2130969250, 2130969251, 2130969252,
    2130969253, 2130969254, 2130969255,
    2130969256, 2130969259, 2130969270,
    2130969422, 2130969423, 2130969478,
    2130969485, 2130969491, 2130969508,
    2130969799, 2130969801 };

  public static final int[] STYLEABLE_w1 = new int[]{2130969180, 2130969600};

  public static final int[] STYLEABLE_x1 = new int[]{
    16842931, 2130969193, 2130969194,
    2130969195, 2130969244, 2130969257,
    2130969258 };

  public static final int[] STYLEABLE_y1 = new int[]{
    2130968637, 2130968906, 2130968907,
    2130968908, 2130968909, 2130968910,
    2130968911, 2130968913, 2130968914,
    2130968915, 2130969387 };

  public static final int[] STYLEABLE_z1 = new int[]{
    2130968635, 2130968636, 2130968665,
    2130968818, 2130968953, 2130969073,
    2130969577, 2130969729 };

  public static final int[] STYLEABLE_A1 = new int[]{2130968971};

  public static final int[] STYLEABLE_B1 = new int[]{
    2130968809, 2130968971, 2130969005,
    2130969087, 2130969560, 2130969564 };

  public static final int[] STYLEABLE_C1 = new int[]{
    2130968669, 2130968670 };

  /**
   * 17 entries. 16842766 is its element 0, also element 0 of STYLEABLE_V3, STYLEABLE_I4 and
   * STYLEABLE_S5, but element 1 of STYLEABLE_W3.
   */
  public static final int[] STYLEABLE_F1 = new int[]{
    16842766, 2130968657, 2130968658,
    2130968683, 2130968971, 2130968986,
    2130969017, 2130969018, 2130969087,
    2130969099, 2130969348, 2130969500,
    2130969527, 2130969547, 2130969550,
    2130969560, 2130969808 };

  public static final int[] STYLEABLE_V1 = new int[]{2130968669};

  public static final int[] STYLEABLE_X1 = new int[]{2130969169, 2130969278};

  public static final int[] STYLEABLE_a2 = new int[]{
    2130969058, 2130969059, 2130969060,
    2130969061, 2130969062, 2130969063,
    2130969064 };

  public static final int[] STYLEABLE_b2 = new int[]{
    16844082, 16844083, 16844095,
    16844143, 16844144, 2130969056,
    2130969065, 2130969066, 2130969067,
    2130969806 };

  public static final int[] STYLEABLE_c2 = new int[]{
    16843017, 16843264, 2130969069 };

  /**
   * 16842961 is element 2 here but element 1 of STYLEABLE_h2, since h2 lacks 16842960. Both arrays
   * begin with 16842755 at position 0.
   */
  public static final int[] STYLEABLE_g2 = new int[]{
    16842755, 16842960, 16842961 };

  public static final int[] STYLEABLE_h2 = new int[]{16842755, 16842961};

  public static final int[] STYLEABLE_i2 = new int[]{
    16843165, 16843166, 16843169,
    16843170, 16843171, 16843172,
    16843265, 16843275, 16844048,
    16844049, 16844050, 16844051 };

  public static final int[] STYLEABLE_j2 = new int[]{
    16843173, 16844052 };

  public static final int[] STYLEABLE_k2 = new int[]{
    2130968628, 2130968680, 2130968703,
    2130968883, 2130968903, 2130969120,
    2130969121, 2130969122, 2130969124,
    2130969461, 2130969529, 2130969530,
    2130969531, 2130969821 };

  public static final int[] STYLEABLE_l2 = new int[]{
    2130969302, 2130969303, 2130969304,
    2130969463, 2130969465, 2130969466,
    2130969469 };

  public static final int[] STYLEABLE_m2 = new int[]{
    16843551, 16843552, 16843553,
    16843554, 16843555, 16843556,
    16843557, 16843558, 16843559,
    16843560, 16843770, 16843840,
    2130968905, 2130969070, 2130969422,
    2130969424, 2130969797, 2130969799,
    2130969801 };

  /**
   * STYLEABLE_n2 and STYLEABLE_p2 both have 21 entries and agree on positions 0 to 15. After that
   * they differ: here positions 16 to 20 hold 2130969823 to 2130969827, while p2 holds 2130969822
   * to 2130969826. So 2130969823 is at 16 here and 17 there.
   */
  public static final int[] STYLEABLE_n2 = new int[]{
    16843551, 16843554, 16843555,
    16843556, 16843557, 16843558,
    16843559, 16843560, 16843770,
    16843840, 2130968905, 2130969070,
    2130969422, 2130969424, 2130969799,
    2130969801, 2130969823, 2130969824,
    2130969825, 2130969826, 2130969827 };

  public static final int[] STYLEABLE_o2 = new int[]{
    2130968905, 2130968946, 2130969070,
    2130969178, 2130969424, 2130969478,
    2130969480, 2130969481, 2130969482,
    2130969483, 2130969570, 2130969799 };

  public static final int[] STYLEABLE_p2 = new int[]{
    16843551, 16843554, 16843555,
    16843556, 16843557, 16843558,
    16843559, 16843560, 16843770,
    16843840, 2130968905, 2130969070,
    2130969422, 2130969424, 2130969799,
    2130969801, 2130969822, 2130969823,
    2130969824, 2130969825, 2130969826 };

  public static final int[] STYLEABLE_q2 = new int[]{
    2130969070, 2130969424, 2130969425,
    2130969426, 2130969452, 2130969454,
    2130969455, 2130969803, 2130969804,
    2130969805, 2130969816, 2130969817,
    2130969818 };

  public static final int[] STYLEABLE_r2 = new int[]{
    16842948, 16842996, 16842997,
    16842999, 16843000, 16843001,
    16843002, 16843701, 16843702,
    2130968666, 2130968667, 2130968668,
    2130968750, 2130968864, 2130968865,
    2130969076, 2130969198, 2130969199,
    2130969200, 2130969201, 2130969202,
    2130969203, 2130969204, 2130969205,
    2130969206, 2130969207, 2130969208,
    2130969209, 2130969210, 2130969211,
    2130969212, 2130969213, 2130969214,
    2130969215, 2130969216, 2130969217,
    2130969218, 2130969219, 2130969220,
    2130969221, 2130969222, 2130969223,
    2130969224, 2130969225, 2130969226,
    2130969227, 2130969228, 2130969229,
    2130969230, 2130969231, 2130969233,
    2130969234, 2130969235, 2130969236,
    2130969237, 2130969238, 2130969239,
    2130969240, 2130969241, 2130969242,
    2130969243, 2130969245, 2130969246,
    2130969250, 2130969251, 2130969252,
    2130969253, 2130969254, 2130969255,
    2130969256, 2130969259, 2130969270,
    2130969347, 2130969352, 2130969388,
    2130969392 };

  public static final int[] STYLEABLE_s2 = new int[]{
    16842927, 16842948, 16843046,
    16843047, 16843048, 2130968932,
    2130968940, 2130969382, 2130969559 };

  public static final int[] STYLEABLE_t2 = new int[]{
    16842931, 16842996, 16842997,
    16843137 };

  public static final int[] STYLEABLE_u2 = new int[]{2130969125, 2130969129};

  public static final int[] STYLEABLE_v2 = new int[]{16843436, 16843437};

  public static final int[] STYLEABLE_w2 = new int[]{
    2130968650, 2130968651, 2130968652,
    2130968653 };

  public static final int[] STYLEABLE_x2 = new int[]{
    2130969305, 2130969306, 2130969307,
    2130969308, 2130969309, 2130969310 };

  public static final int[] STYLEABLE_y2 = new int[]{
    16843296, 2130969565, 2130969566 };

  /**
   * 21 entries, last valid position 20. 2130968971 is element 9 here, and 16842964 at position 0
   * matches STYLEABLE_k and STYLEABLE_q7.
   */
  public static final int[] STYLEABLE_C2 = new int[]{
    16842964, 16843191, 16843192,
    16843193, 16843194, 16843237,
    2130968657, 2130968658, 2130968891,
    2130968971, 2130969106, 2130969108,
    2130969109, 2130969110, 2130969112,
    2130969113, 2130969527, 2130969547,
    2130969550, 2130969603, 2130969604 };

  public static final int[] STYLEABLE_W2 = new int[]{
    2130968755, 2130969544, 2130969569 };

  public static final int[] STYLEABLE_a3 = new int[]{
    16843277, 2130968918, 2130968919,
    2130968920, 2130968921, 2130969449,
    2130969513, 2130969838, 2130969839,
    2130969840 };

  public static final int[] STYLEABLE_j3 = new int[]{
    16843191, 16843192, 16843193,
    16843194, 2130969150, 2130969162,
    2130969163, 2130969170, 2130969171,
    2130969175 };

  public static final int[] STYLEABLE_u3 = new int[]{
    16843237, 2130968734, 2130968757,
    2130968759, 2130968760, 2130968761,
    2130968762, 2130969527, 2130969547,
    2130969550, 2130969597, 2130969603,
    2130969604 };

  /**
   * 2130969809 is element 2 here, element 1 of STYLEABLE_A3 and the sole element of STYLEABLE_Z4.
   * 2130968716, position 0 here and in A3, is element 2 of STYLEABLE_r1.
   */
  public static final int[] STYLEABLE_v3 = new int[]{
    2130968716, 2130968749, 2130969809 };

  public static final int[] STYLEABLE_z3 = new int[]{
    2130968933, 2130968938, 2130968939,
    2130968941, 2130969187 };

  public static final int[] STYLEABLE_A3 = new int[]{2130968716, 2130969809};

  public static final int[] STYLEABLE_D3 = new int[]{2130969547, 2130969550};

  /**
   * STYLEABLE_G3 and STYLEABLE_K3 differ only at position 0. Positions 1 and 2 hold the same two
   * values in both, so those positions read alike from either table.
   */
  public static final int[] STYLEABLE_G3 = new int[]{
    16843958, 16844159, 2130969277 };

  public static final int[] STYLEABLE_K3 = new int[]{
    16842804, 16844159, 2130969277 };

  public static final int[] STYLEABLE_O3 = new int[]{2130968797, 2130969179};

  public static final int[] STYLEABLE_P3 = new int[]{
    2130969298, 2130969300, 2130969443,
    2130969612, 2130969748 };

  /**
   * 16843156 is element 2 here, element 4 of STYLEABLE_W3 and element 1 of STYLEABLE_h.
   */
  public static final int[] STYLEABLE_V3 = new int[]{
    16842766, 16842960, 16843156,
    16843230, 16843231, 16843232 };

  public static final int[] STYLEABLE_W3 = new int[]{
    16842754, 16842766, 16842960,
    16843014, 16843156, 16843230,
    16843231, 16843233, 16843234,
    16843235, 16843236, 16843237,
    16843375, 2130968594, 2130968614,
    2130968616, 2130968627, 2130968868,
    2130969112, 2130969113, 2130969451,
    2130969554, 2130969783 };

  public static final int[] STYLEABLE_X3 = new int[]{
    16842926, 16843052, 16843053,
    16843054, 16843055, 16843056,
    16843057, 2130969499, 2130969605 };

  public static final int[] STYLEABLE_Y3 = new int[]{
    2130969393, 2130969394, 2130969395,
    2130969396, 2130969397, 2130969398 };

  public static final int[] STYLEABLE_Z3 = new int[]{
    2130968629, 2130968630, 2130968946,
    2130969421, 2130969423, 2130969478,
    2130969506, 2130969507, 2130969508,
    2130969799 };

  public static final int[] STYLEABLE_a4 = new int[]{2130969453, 2130969456};

  public static final int[] STYLEABLE_b4 = new int[]{
    2130968633, 2130968904, 2130969189,
    2130969399, 2130969422, 2130969561 };

  public static final int[] STYLEABLE_c4 = new int[]{2130968922, 2130969190};

  public static final int[] STYLEABLE_d4 = new int[]{
    2130969658, 2130969659, 2130969660 };

  public static final int[] STYLEABLE_e4 = new int[]{
    16843093, 16843097, 16843173,
    2130969301, 2130969547 };

  public static final int[] STYLEABLE_f4 = new int[]{
    2130968657, 2130968971, 2130969148,
    2130969149, 2130969154, 2130969155,
    2130969159, 2130969160, 2130969161,
    2130969173, 2130969174, 2130969175,
    2130969184, 2130969383 };

  public static final int[] STYLEABLE_g4 = new int[]{
    2130969080, 2130969157, 2130969384,
    2130969463, 2130969469 };

  /**
   * 35 entries, positions 0 to 34. 2130968971 is element 8 here. Elsewhere it sits at 12 in
   * STYLEABLE_a, 3 in STYLEABLE_k, 1 in STYLEABLE_J, STYLEABLE_B1 and STYLEABLE_f4, 4 in
   * STYLEABLE_F1, 6 in STYLEABLE_K4, 9 in STYLEABLE_C2 and 0 in STYLEABLE_A1.
   */
  public static final int[] STYLEABLE_h4 = new int[]{
    16842931, 16842964, 16842973,
    16843039, 2130968688, 2130968938,
    2130968939, 2130968962, 2130968971,
    2130969080, 2130969149, 2130969151,
    2130969153, 2130969154, 2130969155,
    2130969156, 2130969161, 2130969162,
    2130969163, 2130969164, 2130969165,
    2130969166, 2130969167, 2130969168,
    2130969172, 2130969175, 2130969176,
    2130969383, 2130969547, 2130969550,
    2130969606, 2130969607, 2130969608,
    2130969609, 2130969784 };

  public static final int[] STYLEABLE_i4 = new int[]{2130968794, 2130969657};

  public static final int[] STYLEABLE_j4 = new int[]{
    2130968638, 2130968943, 2130968944,
    2130968945, 2130969276, 2130969342,
    2130969351, 2130969427, 2130969447,
    2130969458, 2130969528, 2130969581,
    2130969582, 2130969583, 2130969584,
    2130969585, 2130969785, 2130969786,
    2130969787 };

  public static final int[] STYLEABLE_k4 = new int[]{
    16843126, 16843465, 2130969460 };

  public static final int[] STYLEABLE_l4 = new int[]{2130969594};

  public static final int[] STYLEABLE_m4 = new int[]{
    16842972, 16843551, 2130969232,
    2130969422, 2130969819 };

  public static final int[] STYLEABLE_n4 = new int[]{2130969333};

  public static final int[] STYLEABLE_p4 = new int[]{2130969390, 2130969811};

  public static final int[] STYLEABLE_q4 = new int[]{2130969462, 2130969468};

  public static final int[] STYLEABLE_r4 = new int[]{
    16842948, 16842987, 16842993,
    2130969019, 2130969020, 2130969021,
    2130969022, 2130969023, 2130969191,
    2130969526, 2130969576, 2130969587 };

  public static final int[] STYLEABLE_s4 = new int[]{2130969142};

  public static final int[] STYLEABLE_t4 = new int[]{2130968676};

  public static final int[] STYLEABLE_v4 = new int[]{
    16842970, 16843039, 16843296,
    16843364, 2130968799, 2130968859,
    2130968923, 2130969075, 2130969114,
    2130969188, 2130969509, 2130969510,
    2130969537, 2130969538, 2130969610,
    2130969619, 2130969820 };

  public static final int[] STYLEABLE_w4 = new int[]{
    2130968886, 2130968887, 2130968888,
    2130968889, 2130968890, 2130968892,
    2130968893, 2130968894, 2130968895,
    2130968896 };

  /**
   * Eleven entries; 2130968875 to 2130968881 fill positions 0 to 6. STYLEABLE_i0 holds five of
   * them from position 8, skipping 2130968877 and 2130968880, so 2130968878 is element 3 here but
   * 10 there.
   */
  public static final int[] STYLEABLE_H4 = new int[]{
    2130968875, 2130968876, 2130968877,
    2130968878, 2130968879, 2130968880,
    2130968881, 2130969547, 2130969550,
    2130969603, 2130969604 };

  public static final int[] STYLEABLE_I4 = new int[]{
    16842766, 16842788, 16843078,
    16843486, 16843487, 2130969077,
    2130969078, 2130969182, 2130969183,
    2130969730, 2130969731, 2130969732,
    2130969733, 2130969734, 2130969738,
    2130969739, 2130969740, 2130969744,
    2130969789, 2130969790, 2130969791,
    2130969793 };

  public static final int[] STYLEABLE_J4 = new int[]{
    2130969573, 2130969574, 2130969575 };

  public static final int[] STYLEABLE_K4 = new int[]{
    16843039, 2130968615, 2130968631,
    2130968654, 2130968657, 2130968658,
    2130968971, 2130969343 };

  public static final int[] STYLEABLE_T4 = new int[]{
    16842930, 16843126, 16843131,
    16843362, 2130969494 };

  public static final int[] STYLEABLE_U4 = new int[]{16842960, 2130968866};

  public static final int[] STYLEABLE_V4 = new int[]{
    16843036, 16843156, 16843157,
    16843158, 16843532, 16843533 };

  public static final int[] STYLEABLE_W4 = new int[]{16843161};

  public static final int[] STYLEABLE_X4 = new int[]{2130968924};

  public static final int[] STYLEABLE_Y4 = new int[]{
    16843044, 16843045, 16843074,
    2130969562, 2130969580, 2130969620,
    2130969621, 2130969623, 2130969735,
    2130969736, 2130969737, 2130969788,
    2130969795, 2130969796 };

  public static final int[] STYLEABLE_Z4 = new int[]{2130969809};

  public static final int[] STYLEABLE_a5 = new int[]{
    16842754, 16842994, 16843087 };

  /**
   * 26 entries. Values run consecutively from 2130969624 to 2130969645, so for those a position
   * equals the value minus 2130969624: 2130969630 is at 6. The rule stops after position 21, since
   * 2130969646 and 2130969648 are not present.
   */
  public static final int[] STYLEABLE_b5 = new int[]{
    2130969624, 2130969625, 2130969626,
    2130969627, 2130969628, 2130969629,
    2130969630, 2130969631, 2130969632,
    2130969633, 2130969634, 2130969635,
    2130969636, 2130969637, 2130969638,
    2130969639, 2130969640, 2130969641,
    2130969642, 2130969643, 2130969644,
    2130969645, 2130969647, 2130969649,
    2130969650, 2130969651 };

  /**
   * 16 entries. 16842901 and 16842904 are elements 0 and 3 here but 1 and 2 of STYLEABLE_j0.
   */
  public static final int[] STYLEABLE_C5 = new int[]{
    16842901, 16842902, 16842903,
    16842904, 16842906, 16842907,
    16843105, 16843106, 16843107,
    16843108, 16843692, 16844165,
    2130969057, 2130969066, 2130969661,
    2130969716 };

  public static final int[] STYLEABLE_Q5 = new int[]{2130969711};

  /**
   * 67 entries, positions 0 to 66. The pair 2130969547, 2130969550 sits at 57 and 58 here, 0 and 1
   * in STYLEABLE_D3, 20 and 21 in STYLEABLE_L, 37 and 38 in STYLEABLE_j0, and 8 and 9 in
   * STYLEABLE_u3.
   */
  public static final int[] STYLEABLE_S5 = new int[]{
    16842766, 16842906, 16843039,
    16843071, 16843088, 16843095,
    16843098, 2130968692, 2130968693,
    2130968694, 2130968695, 2130968696,
    2130968697, 2130968698, 2130968699,
    2130968700, 2130968701, 2130968702,
    2130968897, 2130968898, 2130968899,
    2130968900, 2130968901, 2130968902,
    2130968978, 2130968979, 2130968980,
    2130968981, 2130968982, 2130968983,
    2130968987, 2130968988, 2130968989,
    2130968990, 2130968991, 2130968992,
    2130968993, 2130968996, 2130969082,
    2130969083, 2130969084, 2130969085,
    2130969091, 2130969092, 2130969093,
    2130969094, 2130969473, 2130969474,
    2130969475, 2130969476, 2130969477,
    2130969486, 2130969487, 2130969488,
    2130969496, 2130969497, 2130969498,
    2130969547, 2130969550, 2130969589,
    2130969590, 2130969591, 2130969592,
    2130969593, 2130969616, 2130969617,
    2130969618 };

  public static final int[] STYLEABLE_g7 = new int[]{
    16842804, 2130968984, 2130968985 };

  /**
   * 30 entries. 2130968869 to 2130968874 are at positions 5 to 10 here and 3 to 8 in STYLEABLE_a,
   * an offset of two that holds only for that run.
   */
  public static final int[] STYLEABLE_k7 = new int[]{
    16842927, 16843072, 2130968710,
    2130968807, 2130968808, 2130968869,
    2130968870, 2130968871, 2130968872,
    2130968873, 2130968874, 2130969297,
    2130969299, 2130969344, 2130969383,
    2130969441, 2130969442, 2130969494,
    2130969611, 2130969613, 2130969614,
    2130969747, 2130969751, 2130969752,
    2130969753, 2130969754, 2130969755,
    2130969756, 2130969758, 2130969759 };

  public static final int[] STYLEABLE_l7 = new int[]{
    16842804, 16842904, 16842965,
    16842998, 16843071, 16843072,
    16843087, 2130968657 };

  /**
   * Twelve entries. 16843552 to 16843560 fill positions 0 to 8 here and positions 14 to 22 of
   * STYLEABLE_s1, so adding 14 maps one onto the other for that run.
   */
  public static final int[] STYLEABLE_m7 = new int[]{
    16843552, 16843553, 16843554,
    16843555, 16843556, 16843557,
    16843558, 16843559, 16843560,
    16843770, 16843840, 2130969797 };

  public static final int[] STYLEABLE_n7 = new int[]{
    16842960, 2130968645, 2130968862,
    2130968863, 2130968966, 2130969190,
    2130969419, 2130969478, 2130969588,
    2130969798, 2130969800 };

  public static final int[] STYLEABLE_o7 = new int[]{
    2130968866, 2130969522, 2130969523,
    2130969524, 2130969525 };

  public static final int[] STYLEABLE_p7 = new int[]{
    16842752, 16842970, 2130969464,
    2130969467, 2130969727 };

  public static final int[] STYLEABLE_q7 = new int[]{
    16842964, 2130968657, 2130968658 };

  /**
   * One element, 16842948, so only position 0 is valid. The same value is element 0 of
   * STYLEABLE_s1, STYLEABLE_t1, STYLEABLE_v1, STYLEABLE_r2 and STYLEABLE_r4, and element 1 of
   * STYLEABLE_s2.
   */
  public static final int[] STYLEABLE_r7 = new int[]{16842948};

  /**
   * Three entries, positions 0 to 2. 16842994 is element 0 of STYLEABLE_g and element 1 of
   * STYLEABLE_a5. 16842960 is element 0 of STYLEABLE_U4 and STYLEABLE_n7 and element 1 of
   * STYLEABLE_V3.
   */
  public static final int[] STYLEABLE_s7 = new int[]{
    16842960, 16842994, 16842995 };

}

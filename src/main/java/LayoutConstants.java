/**
 * Holds twenty-one package-visible static int values that are set from literals when the class
 * loads. They are left non-final, so code in the same package can reassign them, and the class has
 * no methods.
 */
final class LayoutConstants {

    static int ValueA = 230;
    static int ValueB = 15;
    static int ScreenWidth = 320;
    static int ValueD = 75;
    static int ScreenHeight = 190;
    static int ValueF = 50;
    static int ValueG = 45;
    static int ValueH = 30;
    static int ValueI = 40;
    static int ValueJ = 30;
    static int ValueK = 22;
    static int ValueL = 30;
    static int ValueM = 34;
    static int ValueN = 17;
    static int ValueO = 8;
    static int ValueP = 25;
    static int ValueQ = 22;
    static int ValueR = 10;
    static int ValueS = 7;
    static int ValueT = 35;
    static int ValueU = 22;
}

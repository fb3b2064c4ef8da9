// ResourceList: names (jar root) of the sprite-sheet PNGs, indexed by the image index in the .bin sprite records.
public interface ResourceList {
    /**
     * The position in this array is the image index, so inserting or reordering entries makes
     * every later .bin record point at another sheet.
     */
    String[] IMAGE_FILES = {
        "sheet_camera.png",            // 0  camera.bin
        "sheet_explosion.png",         // 1  explosion.bin
        "sheet_snake.png",             // 2  snake.bin
        "sheet_guard.png",             // 3  guard.bin
        "sheet_sukiyaki.png",          // 4  sukiyaki.bin
        "sheet_rishiki.png",           // 5  rishiki.bin
        "sheet_vince.png",             // 6  Vince.bin
        "sheet_guardflamethrower.png", // 7  guardflamethrower.bin
        "sheet_guncypher.png",         // 8  guncypher.bin
        "sheet_metalgear.png",         // 9  MetalGear.bin
        "sheet_ocelot.png",            // 10 ocelot.bin
        "sheet_snakeliquid.png",       // 11 snakeLiquid.bin
        "sheet_venus.png"              // 12 venus.bin
    };
}

// Stand-in for the face quality engine that QualityAnalyzer drives. It measures the luma plane
// of an NV21 frame: brightness (exposure), spread (face found), the root mean square of the
// neighbour differences (sharpness, which blur lowers), distinct gray levels (density),
// left/right balance (lighting) and mirror symmetry (frontal pose); the darkest point of each
// half of the eye band is taken as an eye. The engine's data ("fileset_" files in its folder,
// key=value lines) gives the detector's parameters; the optional XML
// configuration gives the pass limits (<setting name="..." value="..."/>). A limit that is not
// configured is not applied, except that a confidence of 0 never passes.
package com.qualevik.face;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

public class DaonFaceQualityAPI {

    public static final int ERROR_DATA = 1;
    public static final int ERROR_CONFIG = 2;
    public static final int ERROR_FRAME = 3;
    public static final int ERROR_RELEASED = 4;

    private final Properties data = new Properties();
    private final Map<String, Float> limits = new HashMap<>();
    private boolean released;
    /* Grid of the previous frame, for the continuity check; null when it held no face. */
    private float[] previousGrid;

    private boolean faceFound, continuity, frontal, eyesFound, eyesOpen, eyesDistance, roll;
    private boolean lighting, sharp, exposed, dense, global;
    private float faceConfidence, continuityConfidence, frontalConfidence, eyesFoundConfidence;
    private float eyesOpenConfidence, lightingConfidence, globalScore;
    private int interEyesDistance, rollAngle, sharpness, exposure, density;

    /**
     * Loads the engine's data from the "fileset_" files in the folder.
     */
    public DaonFaceQualityAPI(String folder) throws DaonFaceQualityException {
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("fileset_")) {
                    try (InputStream in = new FileInputStream(file)) {
                        data.load(in);
                    } catch (Exception e) {
                        throw new DaonFaceQualityException(ERROR_DATA, "Unreadable " + file + ": " + e.getMessage());
                    }
                }
            }
        }
        for (String key : new String[] {"face.spread", "eyes.top", "eyes.bottom", "grid"}) {
            if (data.getProperty(key) == null) {
                throw new DaonFaceQualityException(ERROR_DATA, "Engine data lacks " + key + " in " + folder);
            }
        }
    }

    public void loadConfigXML(String path) throws DaonFaceQualityException {
        try {
            NodeList settings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(path)).getElementsByTagName("setting");
            for (int i = 0; i < settings.getLength(); i++) {
                Element setting = (Element) settings.item(i);
                limits.put(setting.getAttribute("name"), Float.parseFloat(setting.getAttribute("value")));
            }
        } catch (Exception e) {
            throw new DaonFaceQualityException(ERROR_CONFIG, "Bad configuration " + path + ": " + e.getMessage());
        }
    }

    /**
     * Measures a frame. width and height are those of the upright image: with a rotation (1: a
     * quarter turn clockwise, 2: counter-clockwise) the data's rows are height long. flip mirrors
     * the image. bgr true would mean BGR data, which this stand-in does not read.
     */
    public void ProcessFrame(byte[] frame, int width, int height, boolean bgr, int rotation, boolean flip)
            throws DaonFaceQualityException {
        if (released) {
            throw new DaonFaceQualityException(ERROR_RELEASED, "Engine released");
        }
        if (bgr || frame == null || width <= 0 || height <= 0 || frame.length < width * height) {
            throw new DaonFaceQualityException(ERROR_FRAME, "Not an NV21 frame of " + width + "x" + height);
        }
        int[] g = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = flip ? width - 1 - x : x;
                int index;
                if (rotation == 1) {
                    index = (width - 1 - sx) * height + y;
                } else if (rotation == 2) {
                    index = sx * height + (height - 1 - y);
                } else {
                    index = y * width + sx;
                }
                g[y * width + x] = frame[index] & 0xff;
            }
        }

        // brightness, spread and distinct gray levels
        long sum = 0;
        boolean[] levels = new boolean[256];
        for (int v : g) {
            sum += v;
            levels[v] = true;
        }
        float mean = (float) sum / g.length;
        float variance = 0;
        density = 0;
        for (int v : g) {
            variance += (v - mean) * (v - mean);
        }
        for (boolean level : levels) {
            density += level ? 1 : 0;
        }
        float spread = (float) Math.sqrt(variance / g.length);
        float faceSpread = number("face.spread");
        faceFound = spread >= faceSpread;
        faceConfidence = Math.min(1f, spread / (2 * faceSpread));
        exposure = Math.round(mean);

        // gradients, left/right balance and mirror symmetry
        long gradient = 0, left = 0, right = 0, asymmetry = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = g[y * width + x];
                int across = x + 1 < width ? g[y * width + x + 1] - v : 0;
                int down = y + 1 < height ? g[(y + 1) * width + x] - v : 0;
                gradient += across * across + down * down;
                if (2 * x < width) left += v; else right += v;
                asymmetry += Math.abs(g[y * width + width - 1 - x] - v);
            }
        }
        sharpness = Math.round((float) Math.sqrt((double) gradient / g.length));
        int half = width / 2;
        lightingConfidence = 1f - Math.abs((float) left / (height * (width - half))
                - (float) right / (height * half)) / 255f;
        frontalConfidence = 1f - (float) asymmetry / g.length / 255f;

        // the darkest point of each half of the eye band is an eye
        int top = (int) (number("eyes.top") * height);
        int bottom = Math.max(top + 1, (int) (number("eyes.bottom") * height));
        int[] leftEye = darkest(g, width, top, bottom, 0, half);
        int[] rightEye = darkest(g, width, top, bottom, half, width);
        long band = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < width; x++) {
                band += g[y * width + x];
            }
        }
        float bandMean = (float) band / ((bottom - top) * width);
        float darkLeft = g[leftEye[1] * width + leftEye[0]];
        float darkRight = g[rightEye[1] * width + rightEye[0]];
        eyesFoundConfidence = clamp((bandMean - Math.max(darkLeft, darkRight)) / 128f);
        // an open eye shows bright sclera beside the dark pupil on its row
        int reach = Math.max(1, width / 8);
        eyesOpenConfidence = clamp(Math.min(brightest(g, width, leftEye, reach) - darkLeft,
                brightest(g, width, rightEye, reach) - darkRight) / 128f);
        float dx = rightEye[0] - leftEye[0];
        float dy = rightEye[1] - leftEye[1];
        interEyesDistance = Math.round((float) Math.sqrt(dx * dx + dy * dy));
        rollAngle = Math.round((float) Math.toDegrees(Math.atan2(dy, dx)));

        // continuity: likeness of this frame's grid to the previous frame's, both with a face
        float[] grid = grid(g, width, height, (int) number("grid"));
        continuityConfidence = 0;
        if (faceFound && previousGrid != null) {
            float diff = 0;
            for (int k = 0; k < grid.length; k++) {
                diff += Math.abs(grid[k] - previousGrid[k]);
            }
            continuityConfidence = 1f - diff / grid.length / 255f;
        }
        previousGrid = faceFound ? grid : null;

        continuity = atLeast(continuityConfidence, "continuity.min");
        frontal = atLeast(frontalConfidence, "frontal.min");
        eyesFound = atLeast(eyesFoundConfidence, "eyes.found.min");
        eyesOpen = atLeast(eyesOpenConfidence, "eyes.open.min");
        eyesDistance = within(interEyesDistance, "eyes.distance.min", "eyes.distance.max");
        roll = within(Math.abs(rollAngle), null, "roll.max");
        lighting = atLeast(lightingConfidence, "lighting.min");
        sharp = atLeast(sharpness, "sharpness.min");
        exposed = within(exposure, "exposure.min", "exposure.max");
        dense = atLeast(density, "density.min");
        // the global score is the share of the single-frame checks passed
        boolean[] checks = {faceFound, frontal, eyesFound, eyesOpen, eyesDistance, roll, lighting,
                sharp, exposed, dense};
        int passed = 0;
        for (boolean check : checks) {
            passed += check ? 1 : 0;
        }
        globalScore = (float) passed / checks.length;
        global = atLeast(globalScore, "global.min");
    }

    public void release() {
        released = true;
        previousGrid = null;
    }

    private float number(String key) {
        return Float.parseFloat(data.getProperty(key));
    }

    private boolean atLeast(float value, String key) {
        Float limit = limits.get(key);
        return value > 0 && (limit == null || value >= limit);
    }

    private boolean within(float value, String minKey, String maxKey) {
        Float min = limits.get(minKey);
        Float max = limits.get(maxKey);
        return (min == null || value >= min) && (max == null || value <= max);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static int[] darkest(int[] g, int width, int top, int bottom, int from, int to) {
        int[] point = {from, top};
        for (int y = top; y < bottom; y++) {
            for (int x = from; x < to; x++) {
                if (g[y * width + x] < g[point[1] * width + point[0]]) {
                    point[0] = x;
                    point[1] = y;
                }
            }
        }
        return point;
    }

    private static float brightest(int[] g, int width, int[] point, int reach) {
        int max = 0;
        for (int x = Math.max(0, point[0] - reach); x < Math.min(width, point[0] + reach + 1); x++) {
            max = Math.max(max, g[point[1] * width + x]);
        }
        return max;
    }

    private static float[] grid(int[] g, int width, int height, int side) {
        float[] grid = new float[side * side];
        int[] count = new int[side * side];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int k = (y * side / height) * side + x * side / width;
                grid[k] += g[y * width + x];
                count[k]++;
            }
        }
        for (int k = 0; k < grid.length; k++) {
            grid[k] = count[k] > 0 ? grid[k] / count[k] : 0;
        }
        return grid;
    }

    public boolean isFaceFoundPass() { return faceFound; }
    public boolean isOnlyOneFacePass() { return faceFound; }
    public boolean isFaceContinuityPass() { return continuity; }
    public boolean isFrontalPosePass() { return frontal; }
    public boolean isEyesFoundPass() { return eyesFound; }
    public boolean isEyesOpenPass() { return eyesOpen; }
    public boolean isInterEyesDistancePass() { return eyesDistance; }
    public boolean isPoseAngleRollPass() { return roll; }
    public boolean isUniformLightingPass() { return lighting; }
    public boolean isSharpnessPass() { return sharp; }
    public boolean isExposurePass() { return exposed; }
    public boolean isGrayscaleDensityPass() { return dense; }
    public boolean isGlobalFaceQualityPass() { return global; }

    /* This stand-in finds at most one face: the one-face confidence is the face confidence. */
    public float getFaceFoundConfidence() { return faceConfidence; }
    public float getOnlyOneFaceConfidence() { return faceConfidence; }
    public float getFaceContinuityConfidence() { return continuityConfidence; }
    public float getFrontalPoseConfidence() { return frontalConfidence; }
    public float getEyesFoundConfidence() { return eyesFoundConfidence; }
    public float getEyesOpenConfidence() { return eyesOpenConfidence; }
    public int getInterEyesDistance() { return interEyesDistance; }
    public int getPoseAngleRoll() { return rollAngle; }
    public float getUniformLightingConfidence() { return lightingConfidence; }
    public int getSharpness() { return sharpness; }
    public int getExposure() { return exposure; }
    public int getGrayscaleDensity() { return density; }
    public float getGlobalFaceQualityScore() { return globalScore; }
}

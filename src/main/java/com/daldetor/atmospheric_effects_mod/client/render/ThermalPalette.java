/*
 * Converts temperatures and HDR colour into display colour. plasma interpolates linearly between
 * eleven ascending temperature stops, each with its own RGB row, and clamps to the first and last
 * stop outside that span. compression gives a grey tint that brightens with a 0..1 strength. pack
 * and toByte compress HDR values into bytes with the curve x / (1 + 0.22x), and pack also bleaches
 * very bright colours toward white.
 */
package com.daldetor.atmospheric_effects_mod.client.render;

/**
 * Temperature-to-colour ramp for incandescent plasma. Stops are ordered by
 * ascending temperature and map to HDR colours, interpolated linearly.
 */
public final class ThermalPalette {

    /**
     * Must stay ascending and match STOP_COLOURS row for row, three floats per stop.
     */
    private static final float[] STOP_TEMPERATURES = {
            1400f, 1900f, 2500f, 3200f, 4200f, 5400f, 6800f, 8800f, 12000f, 18000f, 30000f
    };

    private static final float[] STOP_COLOURS = {
            0.36f, 0.035f, 0.008f,
            0.75f, 0.1f, 0.02f,
            1.0f, 0.22f, 0.04f,
            1.06f, 0.35f, 0.07f,
            1.12f, 0.46f, 0.13f,
            1.16f, 0.54f, 0.24f,
            1.2f, 0.6f, 0.4f,
            1.2f, 0.68f, 0.72f,
            1.05f, 0.72f, 1.2f,
            0.92f, 0.72f, 1.48f,
            0.8f, 0.72f, 1.75f
    };

    private ThermalPalette() {
    }

    public static void plasma(float temperature, float[] out) {
        if (temperature <= STOP_TEMPERATURES[0]) {
            out[0] = STOP_COLOURS[0];
            out[1] = STOP_COLOURS[1];
            out[2] = STOP_COLOURS[2];
            return;
        }
        int last = STOP_TEMPERATURES.length - 1;
        if (temperature >= STOP_TEMPERATURES[last]) {
            out[0] = STOP_COLOURS[last * 3];
            out[1] = STOP_COLOURS[last * 3 + 1];
            out[2] = STOP_COLOURS[last * 3 + 2];
            return;
        }
        int index = 0;
        // Stops at the segment whose upper stop exceeds the temperature. For example, 2200 lands
        // in 1900..2500 with t 0.5, giving roughly (0.875, 0.16, 0.03).
        while (index < last && temperature >= STOP_TEMPERATURES[index + 1]) {
            index++;
        }
        float low = STOP_TEMPERATURES[index];
        float high = STOP_TEMPERATURES[index + 1];
        float t = (temperature - low) / (high - low);
        int a = index * 3;
        int b = a + 3;
        out[0] = STOP_COLOURS[a] + (STOP_COLOURS[b] - STOP_COLOURS[a]) * t;
        out[1] = STOP_COLOURS[a + 1] + (STOP_COLOURS[b + 1] - STOP_COLOURS[a + 1]) * t;
        out[2] = STOP_COLOURS[a + 2] + (STOP_COLOURS[b + 2] - STOP_COLOURS[a + 2]) * t;
    }

    /** Cool grey tint that brightens with the given strength, clamped to 0..1. */
    public static void compression(float deposition, float[] out) {
        // Clamps strength to 0..1. At strength 1 the blue channel reaches 1.08, an HDR value above
        // 1.
        float d = deposition < 0f ? 0f : Math.min(deposition, 1f);
        out[0] = 0.66f + 0.3f * d;
        out[1] = 0.72f + 0.26f * d;
        out[2] = 0.80f + 0.28f * d;
    }

    /**
     * HDR-to-byte packing: tone-maps the peak channel while preserving hue
     * (channel ratios), then rolls the bright end toward white.
     */
    public static int pack(float r, float g, float b) {
        float peak = Math.max(r, Math.max(g, b));
        // The negated comparison also returns black when a channel is NaN.
        if (!(peak > 1e-4f)) {
            return 0;
        }
        // Scales every channel by the same factor to keep the hue. mapped reaches 1 once the peak
        // is about 1.28.
        float mapped = Math.min(1f, peak / (1f + 0.22f * peak));
        float s = mapped / peak;
        // For (2, 1, 0.5), s is 0.5 and bleach is 0.085, packing to bytes 255, 138 and 80.
        float bleach = saturate((peak - 1.4f) / 6.0f) * 0.85f;
        return channel(r * s, mapped, bleach) << 16
                | channel(g * s, mapped, bleach) << 8
                | channel(b * s, mapped, bleach);
    }

    private static int channel(float value, float mapped, float bleach) {
        float blended = value + (mapped - value) * bleach;
        int byteValue = (int) (blended * 255f + 0.5f);
        return byteValue < 0 ? 0 : Math.min(byteValue, 255);
    }

    private static float saturate(float value) {
        return value < 0f ? 0f : Math.min(value, 1f);
    }

    /** Tone-mapped, byte-clamped value for a single scalar. */
    public static int toByte(float value) {
        // A value of 1 maps to 0.82 and becomes byte 209. A NaN value casts to 0.
        float mapped = value <= 0f ? 0f : value / (1f + 0.22f * value);
        int byteValue = (int) (mapped * 255f + 0.5f);
        return byteValue < 0 ? 0 : Math.min(byteValue, 255);
    }
}

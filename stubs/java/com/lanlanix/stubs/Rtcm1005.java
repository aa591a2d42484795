// Shared helper for the correction-service SDK stand-ins under stubs/java (com.cmcc, com.qxwz,
// com.sixents) and the server stand-ins under stubs/server/java. It is not part of any real SDK.
// The stand-ins exist because no registry here serves those SDKs and those servers can't be had
// here. This class turns a GGA position into an RTCM3 1005 message, so each stand-in answers a GGA
// (or a position) with correction bytes for that position.
package com.lanlanix.stubs;

/**
 * Builds an RTCM3 message 1005 (stationary antenna reference point) from a position.
 * The frame is 0xD3, 6 reserved bits, a 10-bit payload length, the payload and a CRC-24Q.
 */
public final class Rtcm1005 {

    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1.0 / 298.257223563;
    private static final double WGS84_E2 = WGS84_F * (2.0 - WGS84_F);

    /** 12+12+6+1+1+1+1+38+1+1+38+2+38 = 152 bits. */
    private static final int PAYLOAD_BYTES = 19;

    private Rtcm1005() {
    }

    /**
     * Parses a GGA sentence (any talker, with or without "*hh" and a line ending) and encodes its
     * position. The height is the ellipsoidal height: the altitude plus the geoid separation, where
     * an empty field counts as 0. The checksum is not verified.
     *
     * @return the 1005 frame, or null when the latitude or longitude field is empty (no fix)
     * @throws IllegalArgumentException if the text is not a GGA sentence or a field cannot be parsed
     */
    public static byte[] fromGga(String gga) {
        if (gga == null) {
            throw new IllegalArgumentException("GGA is null");
        }
        String s = gga.trim();
        int star = s.indexOf('*');
        if (star >= 0) {
            s = s.substring(0, star);
        }
        String[] f = s.split(",", -1);
        if (f.length < 12 || !f[0].startsWith("$") || !f[0].endsWith("GGA")) {
            throw new IllegalArgumentException("not a GGA sentence: " + gga);
        }
        if (f[2].isEmpty() || f[4].isEmpty()) {
            return null;
        }
        try {
            double lat = degrees(f[2], f[3], "N", "S");
            double lon = degrees(f[4], f[5], "E", "W");
            double alt = f[9].isEmpty() ? 0.0 : Double.parseDouble(f[9]);
            double sep = f[11].isEmpty() ? 0.0 : Double.parseDouble(f[11]);
            return encode(lat, lon, alt + sep);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number in GGA: " + gga, e);
        }
    }

    /** NMEA "dddmm.mmmm" plus hemisphere letter to signed decimal degrees. */
    private static double degrees(String value, String hemi, String positive, String negative) {
        double v = Double.parseDouble(value);
        if (v < 0) {
            throw new IllegalArgumentException("negative NMEA angle: " + value);
        }
        double deg = Math.floor(v / 100.0);
        double result = deg + (v - deg * 100.0) / 60.0;
        if (hemi.equals(negative)) {
            return -result;
        }
        if (hemi.equals(positive)) {
            return result;
        }
        throw new IllegalArgumentException("bad hemisphere: '" + hemi + "'");
    }

    /**
     * Encodes a WGS84 geodetic position (degrees, ellipsoidal height in metres) as a 1005 frame
     * with reference station ID 0 and the GPS, GLONASS and Galileo indicators set.
     *
     * @throws IllegalArgumentException if latitude is outside [-90, 90], longitude outside
     *     [-180, 180] or a value is not finite
     */
    public static byte[] encode(double latDeg, double lonDeg, double heightM) {
        if (!(latDeg >= -90.0 && latDeg <= 90.0) || !(lonDeg >= -180.0 && lonDeg <= 180.0)
                || !Double.isFinite(heightM)) {
            throw new IllegalArgumentException("position out of range: " + latDeg + ", " + lonDeg
                    + ", " + heightM);
        }
        double lat = Math.toRadians(latDeg);
        double lon = Math.toRadians(lonDeg);
        double sinLat = Math.sin(lat);
        double n = WGS84_A / Math.sqrt(1.0 - WGS84_E2 * sinLat * sinLat);
        double x = (n + heightM) * Math.cos(lat) * Math.cos(lon);
        double y = (n + heightM) * Math.cos(lat) * Math.sin(lon);
        double z = (n * (1.0 - WGS84_E2) + heightM) * sinLat;

        byte[] frame = new byte[3 + PAYLOAD_BYTES + 3];
        frame[0] = (byte) 0xD3;
        frame[1] = (byte) ((PAYLOAD_BYTES >> 8) & 0x03);
        frame[2] = (byte) PAYLOAD_BYTES;

        int bit = 24;
        bit = put(frame, bit, 12, 1005);                  // DF002 message number
        bit = put(frame, bit, 12, 0);                     // DF003 reference station ID
        bit = put(frame, bit, 6, 0);                      // DF021 ITRF realization year
        bit = put(frame, bit, 1, 1);                      // DF022 GPS indicator
        bit = put(frame, bit, 1, 1);                      // DF023 GLONASS indicator
        bit = put(frame, bit, 1, 1);                      // DF024 Galileo indicator
        bit = put(frame, bit, 1, 0);                      // DF141 reference-station indicator
        bit = put(frame, bit, 38, ecef(x));               // DF025 ECEF-X
        bit = put(frame, bit, 1, 0);                      // DF142 single receiver oscillator
        bit = put(frame, bit, 1, 0);                      // DF001 reserved
        bit = put(frame, bit, 38, ecef(y));               // DF026 ECEF-Y
        bit = put(frame, bit, 2, 0);                      // DF364 quarter cycle indicator
        put(frame, bit, 38, ecef(z));                     // DF027 ECEF-Z

        int crc = crc24q(frame, 3 + PAYLOAD_BYTES);
        frame[3 + PAYLOAD_BYTES] = (byte) (crc >> 16);
        frame[3 + PAYLOAD_BYTES + 1] = (byte) (crc >> 8);
        frame[3 + PAYLOAD_BYTES + 2] = (byte) crc;
        return frame;
    }

    /** Metres to 0.0001 m units; the caller writes the low 38 bits (two's complement). */
    private static long ecef(double metres) {
        return Math.round(metres * 10000.0);
    }

    /** Writes the low {@code len} bits of {@code value}, most significant first, at bit offset {@code pos}. */
    private static int put(byte[] buf, int pos, int len, long value) {
        for (int i = len - 1; i >= 0; i--, pos++) {
            if (((value >>> i) & 1L) != 0) {
                buf[pos >> 3] |= (byte) (0x80 >> (pos & 7));
            }
        }
        return pos;
    }

    /** CRC-24Q (polynomial 0x1864CFB, initial value 0) over the first {@code len} bytes. */
    private static int crc24q(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 16;
            for (int b = 0; b < 8; b++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) {
                    crc ^= 0x1864CFB;
                }
            }
        }
        return crc & 0xFFFFFF;
    }
}

// Stand-in for the app's server, for development and tests: reads the stand-in's starting data from the files in stubs/data.
package stubs.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Reads the data files: {@code *.txtpb} hold one Mobile message each in protobuf text format,
 * {@code user.properties} what no message carries. While reading, every message is resolved by
 * these conventions, so the data comes out right on any day:
 * <ul>
 * <li>An int64 field that is no id (named {@code id} or {@code *_id}) is a point in time, written
 * as {@code D*10000 + HHMM} with the sign on the day: D days from today at HH:MM local time.
 * {@code 1430} is today 14:30, {@code 10800} tomorrow 08:00, {@code -20000} two days ago 00:00.</li>
 * <li>An int32 field named {@code year} is an offset from this year (0 = this year).</li>
 * <li>A bytes field written {@code "@png:RRGGBB"} becomes a small PNG of that colour,
 * {@code "@pdf:Some text"} a one-page PDF showing that (ASCII) text.</li>
 * <li>{@code @self} in a text field becomes the stand-in's own base URL.</li>
 * </ul>
 */
final class StubData {

    private final Path dir;
    private final String baseUrl;
    private final LocalDate today = LocalDate.now();

    StubData(Path dir, String baseUrl) {
        this.dir = dir;
        this.baseUrl = baseUrl;
    }

    Properties properties(String file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(dir.resolve(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    @SuppressWarnings("unchecked")
    <T extends Message> T read(String file, Message.Builder builder) throws IOException {
        try (Reader reader = Files.newBufferedReader(dir.resolve(file), StandardCharsets.UTF_8)) {
            TextFormat.merge(reader, builder);
        }
        return (T) resolve(builder.build());
    }

    private Message resolve(Message message) {
        Message.Builder builder = message.toBuilder();
        for (FieldDescriptor field : message.getDescriptorForType().getFields()) {
            if (field.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
                if (field.isRepeated()) {
                    for (int i = 0; i < message.getRepeatedFieldCount(field); i++) {
                        builder.setRepeatedField(field, i, resolve((Message) message.getRepeatedField(field, i)));
                    }
                } else if (message.hasField(field)) {
                    builder.setField(field, resolve((Message) message.getField(field)));
                }
                continue;
            }
            if (field.isRepeated()) {
                continue;
            }
            Object value = message.getField(field);
            String name = field.getName();
            switch (field.getJavaType()) {
                case LONG:
                    if (!name.equals("id") && !name.endsWith("_id")) {
                        builder.setField(field, time((Long) value));
                    }
                    break;
                case INT:
                    if (name.equals("year")) {
                        builder.setField(field, today.getYear() + (Integer) value);
                    }
                    break;
                case BYTE_STRING:
                    builder.setField(field, binary((ByteString) value));
                    break;
                case STRING:
                    builder.setField(field, ((String) value).replace("@self", baseUrl));
                    break;
                default:
                    break;
            }
        }
        return builder.build();
    }

    /** Turns {@code D*10000 + HHMM} (sign on the day) into epoch milliseconds. */
    long time(long code) {
        long days = Long.signum(code) * (Math.abs(code) / 10000);
        int hhmm = (int) (Math.abs(code) % 10000);
        return today.plusDays(days).atTime(LocalTime.of(hhmm / 100, hhmm % 100))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static ByteString binary(ByteString value) {
        String text = value.toStringUtf8();
        if (text.startsWith("@png:")) {
            return ByteString.copyFrom(png(Integer.parseInt(text.substring(5), 16)));
        }
        if (text.startsWith("@pdf:")) {
            return ByteString.copyFrom(pdf(text.substring(5)));
        }
        return value;
    }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, 48, 48);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF 1.4 with the text in Helvetica; the xref offsets are counted while writing. */
    private static byte[] pdf(String text) {
        String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 20 Tf 72 770 Td (" + escaped + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n")
                .append("startxref\n").append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}

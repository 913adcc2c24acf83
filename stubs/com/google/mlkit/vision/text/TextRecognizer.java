// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition, whose recogniser runs on
// Android native libraries that cannot load here). The bitmap is written to a PNG and read by Debian's
// `tesseract` command (TSV output, sparse-text mode); its words come back as elements with their boxes,
// text and confidence, grouped into lines and blocks as tesseract numbers them. The command is the
// system property mlkit.tesseract (default "tesseract").
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer implements java.io.Closeable {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TextRecognizer");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        final File png;
        try {
            if (closed) throw new IllegalStateException("This detector is already closed!");
            Bitmap bitmap = image.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) throw new IllegalArgumentException("Invalid bitmap");
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // Runs inline, so the returned Task has already failed and no exception reaches the
            // caller.
            return Tasks.call(Runnable::run, () -> {
                throw e;
            });
        }
        return Tasks.call(WORKER, () -> {
            try {
                return recognize(png);
            } finally {
                png.delete();
            }
        });
    }

    private static Text recognize(File png) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(System.getProperty("mlkit.tesseract", "tesseract"),
                png.getPath(), "stdout", "--psm", "11", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        }
        if (process.waitFor() != 0) throw new IOException("tesseract exited with " + process.exitValue());
        Text text = new Text();
        Map<String, Text.TextBlock> blocks = new HashMap<>();
        Map<String, Text.Line> lines = new HashMap<>();
        // Columns: level page block paragraph line word left top width height conf text; level 5 is a word.
        for (String row : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !"5".equals(f[0]) || f[11].trim().isEmpty()) continue;
            String blockKey = f[1] + "/" + f[2];
            String lineKey = blockKey + "/" + f[3] + "/" + f[4];
            Text.TextBlock block = blocks.get(blockKey);
            if (block == null) {
                block = new Text.TextBlock();
                blocks.put(blockKey, block);
                text.blocks.add(block);
            }
            Text.Line line = lines.get(lineKey);
            if (line == null) {
                line = new Text.Line();
                lines.put(lineKey, line);
                block.lines.add(line);
            }
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            // Tesseract scores 0 to 100, with -1 for no score: 87 gives 0.87 and -1 gives 0.
            float confidence = Math.max(0f, Math.min(1f, Float.parseFloat(f[10]) / 100f));
            line.elements.add(new Text.Element(f[11].trim(), box, confidence));
        }
        return text;
    }

    @Override
    public void close() {
        // ML Kit also frees its recogniser on close; this stub only refuses later process calls.
        closed = true;
    }
}

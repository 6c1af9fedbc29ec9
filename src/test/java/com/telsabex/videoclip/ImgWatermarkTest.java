package com.telsabex.videoclip;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import pl.droidsonroids.gif.AnimatedGifEncoder;

import static org.junit.Assert.*;

/** The picture watermark screen's jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgWatermarkTest {

	/** Named child of a GIF frame's metadata tree. */
	private static IIOMetadataNode node(ImageReader reader, int frame, String name) throws Exception {
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
		return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
	}

	@Test
	public void gifEncoderWritesTheFramesGiven() throws Exception {
		// a large frame of 240 colours in a busy pattern (the LZW table fills and restarts), then two plain ones with a black hole
		int w = 320, h = 200;
		Bitmap noise = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int i = (x * 7 + y * 13 + x * y) % 240;
				noise.setPixel(x, y, Color.rgb(i % 16 * 16, i / 16 * 16, 128));
			}
		}
		Bitmap green = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		Bitmap blue = green.copy(Bitmap.Config.ARGB_8888, true);
		blue.eraseColor(Color.BLUE);
		for (Bitmap b : new Bitmap[] { green, blue }) {
			for (int x = 10; x < 20; x++) {
				for (int y = 10; y < 20; y++) {
					b.setPixel(x, y, Color.BLACK);
				}
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		AnimatedGifEncoder en = new AnimatedGifEncoder();
		en.start(bos);
		en.setRepeat(0);
		en.setDelay(150);
		en.setTransparent(Color.BLACK);
		assertTrue(en.addFrame(noise));
		assertTrue(en.addFrame(green));
		assertTrue(en.addFrame(blue));
		assertTrue(en.finish());

		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bos.toByteArray())));
		assertEquals(3, reader.getNumImages(true));
		BufferedImage first = reader.read(0);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				assertEquals(noise.getPixel(x, y), first.getRGB(x, y));
			}
		}
		BufferedImage third = reader.read(2);
		assertEquals(0xff0000ff, third.getRGB(100, 100));
		assertEquals(0, third.getRGB(15, 15) >>> 24);// the black hole is transparent
		assertEquals(0xff00ff00, reader.read(1).getRGB(5, 5));
		IIOMetadataNode control = node(reader, 1, "GraphicControlExtension");
		assertEquals("15", control.getAttribute("delayTime"));
		assertEquals("TRUE", control.getAttribute("transparentColorFlag"));
		// loops for ever, as ffmpeg reads it too
		File gif = File.createTempFile("enc", ".gif");
		FileOutputStream fos = new FileOutputStream(gif);
		bos.writeTo(fos);
		fos.close();
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=nb_read_frames",
				"-of", "csv=p=0", gif.getPath()).start();
		assertEquals("3", new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine());
		String head = new String(bos.toByteArray(), 0, 60, "ISO-8859-1");
		assertTrue(head.startsWith("GIF89a") && head.contains("NETSCAPE2.0"));
	}
}

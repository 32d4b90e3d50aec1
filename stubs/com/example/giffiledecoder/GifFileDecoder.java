/*
 * Stand-in for com.example.giffiledecoder.GifFileDecoder, a GIF frame decoder library that no
 * package registry serves. Only the members SODDlg calls; the decoding itself is done by the JDK's
 * GIF reader (javax.imageio), and the frames are composed here into full ARGB pictures.
 */
package com.example.giffiledecoder;

import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class GifFileDecoder
{
	private ImageInputStream m_In;
	private ImageReader m_Reader;
	private int m_Width, m_Height, m_Count, m_Next, m_Delay;
	private int[] m_Canvas, m_Saved;
	// Disposal of the previous frame, applied before the next one is drawn
	private String m_Dispose = "none";
	private int m_DX, m_DY, m_DW, m_DH;

	/**
	 * Reads the header and the logical screen; IOException when the data is not a GIF.
	 */
	public void start(InputStream in) throws IOException
	{
		m_In = new MemoryCacheImageInputStream(in);
		Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName("gif");
		if (!it.hasNext())
			throw new IOException("no GIF reader");
		m_Reader = it.next();
		m_Reader.setInput(m_In, false);
		try
		{
			Node lsd = Child(m_Reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
			m_Width = Attr(lsd, "logicalScreenWidth");
			m_Height = Attr(lsd, "logicalScreenHeight");
			m_Count = m_Reader.getNumImages(true);
		}
		catch (RuntimeException ex)
		{
			throw new IOException("bad GIF", ex);
		}
		if (m_Width <= 0 || m_Height <= 0)
			throw new IOException("bad GIF screen size");
		m_Canvas = new int[m_Width * m_Height];
		m_Next = 0;
	}

	public int getWidth()
	{
		return m_Width;
	}

	public int getHeight()
	{
		return m_Height;
	}

	/**
	 * The next frame composed on the logical screen (width x height ARGB), or null after the last.
	 */
	public int[] readFrame() throws IOException
	{
		if (m_Next >= m_Count)
			return null;

		try
		{
			BufferedImage img = m_Reader.read(m_Next);
			IIOMetadata meta = m_Reader.getImageMetadata(m_Next);
			m_Next++;
			Node root = meta.getAsTree("javax_imageio_gif_image_1.0");
			Node desc = Child(root, "ImageDescriptor");
			Node gce = Child(root, "GraphicControlExtension");

			// What the previous frame asked to leave behind
			if (m_Dispose.equals("restoreToBackgroundColor"))
				Fill(m_DX, m_DY, m_DW, m_DH);
			else if (m_Dispose.equals("restoreToPrevious") && m_Saved != null)
				System.arraycopy(m_Saved, 0, m_Canvas, 0, m_Canvas.length);

			m_Dispose = gce != null ? gce.getAttributes().getNamedItem("disposalMethod").getNodeValue() : "none";
			m_Delay = gce != null ? Attr(gce, "delayTime") * 10 : 0;
			if (m_Dispose.equals("restoreToPrevious"))
				m_Saved = m_Canvas.clone();

			m_DX = Attr(desc, "imageLeftPosition");
			m_DY = Attr(desc, "imageTopPosition");
			m_DW = img.getWidth();
			m_DH = img.getHeight();
			for (int y = 0; y < m_DH; y++)
				for (int x = 0; x < m_DW; x++)
				{
					int cx = m_DX + x, cy = m_DY + y;
					if (cx >= m_Width || cy >= m_Height)
						continue;
					int argb = img.getRGB(x, y);
					if ((argb >>> 24) != 0) // transparent pixels keep what is below
						m_Canvas[cy * m_Width + cx] = argb;
				}

			return m_Canvas.clone();
		}
		catch (RuntimeException ex)
		{
			throw new IOException("bad GIF frame", ex);
		}
	}

	/**
	 * Delay of the frame readFrame returned last, in milliseconds.
	 */
	public int getDelay()
	{
		return m_Delay;
	}

	public void close()
	{
		if (m_Reader != null)
			m_Reader.dispose();
		try
		{
			if (m_In != null)
				m_In.close();
		}
		catch (IOException ex)
		{
			// nothing left to release
		}
	}

	private void Fill(int x0, int y0, int w, int h)
	{
		for (int y = Math.max(y0, 0); y < Math.min(y0 + h, m_Height); y++)
			for (int x = Math.max(x0, 0); x < Math.min(x0 + w, m_Width); x++)
				m_Canvas[y * m_Width + x] = 0;
	}

	private static Node Child(Node n, String name)
	{
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeName().equals(name))
				return c;
		return null;
	}

	private static int Attr(Node n, String name)
	{
		return Integer.parseInt(n.getAttributes().getNamedItem(name).getNodeValue());
	}
}

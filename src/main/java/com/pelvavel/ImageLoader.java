package com.pelvavel;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Loads an image from the resources beside the given class
 */
public class ImageLoader {

	public static Image load(Class argClass, String name) {
		return new ImageIcon(argClass.getResource(name)).getImage();
	}
}

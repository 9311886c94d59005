/*
 * Runs an interactive OpenGL mesh editor or, when given a model path, a batch renderer that draws
 * each model offscreen and writes PNG images beside it. main builds a JFrame around this canvas.
 * init sets GL state and starts an FPSAnimator, which then calls display about 60 times a second
 * to place an orthographic orbit camera and draw the Mesh. Mouse, key and Swing events change the
 * static camera fields and forward edits to the Mesh; they use the matrices display last saved to
 * turn screen points into pick rays. In capture mode each frame reads the image back and saves it,
 * and once the Mesh has no more file names the window closes and clears the static frame, letting
 * main go on to the next file of a directory.
 */
import com.sun.opengl.util.FPSAnimator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * One instance is both the GL canvas and the listener for its own input and for the side panel's
 * controls. Camera and pick state are static, so they carry over between the windows that a
 * directory run opens one after another.
 */
public class App extends GLCanvas implements ActionListener, ItemListener,
		KeyListener, MouseListener, MouseMotionListener, MouseWheelListener,
		WindowListener, GLEventListener
{
	/**
	 * baseDir is where capture images are written. modelPath is the model loaded at start or last
	 * opened or saved, and the base name for autosaves.
	 */
	private static String baseDir, modelPath;
	/**
	 * lastMouseX equal to Integer.MAX_VALUE marks a press that did not start a middle- or
	 * right-button camera drag, and mouseReleased autosaves only in that state. In rotate mode
	 * lastMouseY holds the press's x coordinate.
	 */
	private static int lastMouseX = Integer.MAX_VALUE, lastMouseY;
	/**
	 * Set when a pickAt call since the last press hit something; a left release then skips its
	 * commit.
	 */
	private static boolean pickHit;

	/**
	 * Camera state read by display: the orbit target, the horizontal angle in radians, the eye
	 * height above the target before z scaling, and the ortho half-height divided by sqrt 2. With
	 * these defaults and a zero target, the eye sits at z 163.28 and 282.8 units away
	 * horizontally, roughly 30 degrees above the horizon.
	 */
	private static float
		zScale = 1.05f,
		targetX, targetY, targetZ, cameraAngle = (float)Math.PI / 4f,
		cameraHeight = 163.28f / zScale, viewScale = 128f;
	/**
	 * Edge length in pixels of the square offscreen color texture and depth buffer; main can set
	 * it from the second argument.
	 */
	private static int renderSize = 2048;
	/**
	 * Filled by each display call and read by unproject, so picking uses the camera of the last
	 * drawn frame.
	 */
	private static int[] viewport = new int[4];
	private static double[]
		modelviewMatrix = new double[16], projectionMatrix = new double[16];

	/**
	 * Loading, saving, drawing, picking and editing all go through this Mesh.
	 */
	private Mesh scene;
	/**
	 * Assigned by the constructor and cleared by windowClosing; main's directory loop polls it to
	 * learn when one capture window has finished.
	 */
	private static JFrame frame;
	private static Box axisBox;
	private static JPanel sidePanel;
	private static JLabel statusLabel;
	private static JButton
		openButton, mergeButton, undoButton, saveButton,
		prevButton, nextButton, pauseButton, stopButton;
	private JCheckBox xCheck, yCheck, zCheck, mirrorCheck, linkVerticesCheck;
	/**
	 * materialButtons and itemButtons are rebuilt by refreshSidePanel. A material button's name
	 * holds its Material id so that mouseDragged can look it up.
	 */
	private JRadioButton[] materialButtons, itemButtons, percentButtons;
	private JToggleButton
		selectToggle, cloneToggle, cutToggle, removeToggle, paintToggle,
		weightToggle, hideToggle, moveToggle, rotateToggle;
	private JComboBox lightCombo, selectionCombo, roundCombo;
	private JFileChooser fileChooser = new JFileChooser();
	private static GLU glu;

	private int frameRate = 60;
	private FPSAnimator animator;

	/**
	 * Names of the offscreen framebuffer, its depth renderbuffer and its color texture, created by
	 * init only in capture mode.
	 */
	private int framebufferId, renderbufferId, textureId;

	/**
	 * Registers this canvas for its own key, GL and mouse events, and starts the file chooser in
	 * the working directory with vtm and dae filters. The frame goes into the static field, so the
	 * latest App's window is the one main waits on.
	 */
	private App(JFrame frame)
	{
		this.frame = frame;
		scene = new Mesh();
		addKeyListener(this);
		addGLEventListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);

		fileChooser.setCurrentDirectory(
			new File(System.getProperty("user.dir")));
		fileChooser.setFileFilter(
			new FileNameExtensionFilter("Virtles Models", "vtm"));
		fileChooser.addChoosableFileFilter(
			new FileNameExtensionFilter("Collada Models", "dae"));
	}

	/**
	 * Builds the editor's right-hand controls: a fixed grid of status text, combos, checkboxes,
	 * playback and file buttons, and a 3 by 3 group of exclusive mode toggles, followed by the
	 * mode-dependent part from refreshSidePanel. The axis checkboxes and percent buttons are
	 * created once here, but refreshSidePanel decides when they are shown. Needs scene to exist,
	 * since refreshSidePanel calls into it.
	 */
	private JPanel createSidePanel()
	{
		sidePanel = new JPanel();
		sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.Y_AXIS));

		// This fixed panel is component 0 of sidePanel; refreshSidePanel removes everything after
		// it.
		JPanel panel = new PreferredSizePanel(this, new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;

		sidePanel.add(panel);

		statusLabel = new JLabel(" ");
		panel.add(statusLabel, c);

		// The light and selection combos pass their selected index straight to the Mesh in
		// actionPerformed, so these entries must keep their order.
		lightCombo = new JComboBox(new String[]{"Освещение", "Грани", "Сетка"});
		c.gridy++;
		panel.add(lightCombo, c);
		lightCombo.addActionListener(this);

		selectionCombo = new JComboBox(new String[]{
			"Вершина", "Треугольник", "Цвет", "Заливка", "Плоскость", "Все"
		});
		c.gridy++;
		panel.add(selectionCombo, c);
		selectionCombo.addActionListener(this);

		roundCombo = new JComboBox(new String[]{
			"Округл. 4.0", "Округл. 2.0", "Округл. 1.0",
			"Округл. 0.5", "Округл. 0.25", "Округл. 0.125"
		});
		c.gridy++;
		panel.add(roundCombo, c);
		roundCombo.addActionListener(this);

		linkVerticesCheck = new JCheckBox("Связать вершины");
		c.gridy++;
		panel.add(linkVerticesCheck, c);
		linkVerticesCheck.addItemListener(this);

		mirrorCheck = new JCheckBox("Зеркально");
		c.gridy++;
		panel.add(mirrorCheck, c);
		mirrorCheck.addItemListener(this);

		JPanel modePanel = new JPanel(new GridLayout(1, 4));
		c.gridy++;
		c.insets = new Insets(5, 0, 0, 0);
		panel.add(modePanel, c);

		prevButton = new JButton("\u25C4");
		modePanel.add(prevButton, c);
		prevButton.addActionListener(this);

		nextButton = new JButton("\u25BA");
		modePanel.add(nextButton, c);
		nextButton.addActionListener(this);

		pauseButton = new JButton("\u258E\u258E");
		modePanel.add(pauseButton, c);
		pauseButton.addActionListener(this);

		stopButton = new JButton("\u25A0");
		modePanel.add(stopButton, c);
		stopButton.addActionListener(this);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 4));
		c.gridy++;
		panel.add(buttonPanel, c);

		openButton = new JButton("Открыть");
		buttonPanel.add(openButton);
		openButton.addActionListener(this);

		saveButton = new JButton("Сохранить");
		c.insets = new Insets(0, 0, 0, 0);
		buttonPanel.add(saveButton);
		saveButton.addActionListener(this);

		mergeButton = new JButton("Объединить");
		buttonPanel.add(mergeButton);
		mergeButton.addActionListener(this);

		undoButton = new JButton("Отнять");
		buttonPanel.add(undoButton);
		undoButton.addActionListener(this);

		JPanel modeTogglePanel = new JPanel(new GridLayout(3, 3));
		c.gridx = 0;
		c.gridwidth = 4;
		c.gridy++;
		c.insets = new Insets(10, 0, 10, 0);
		panel.add(modeTogglePanel, c);

		// The group keeps at most one mode toggle selected, and each toggle's action calls
		// refreshSidePanel.
		ButtonGroup modeGroup = new ButtonGroup();

		selectToggle = new JToggleButton();
		selectToggle.setIcon(new ImageIcon(getAppDir() + "/img/sel.png"));
		modeGroup.add(selectToggle);
		modeTogglePanel.add(selectToggle);
		selectToggle.addActionListener(this);

		cloneToggle = new JToggleButton();
		modeGroup.add(cloneToggle);
		cloneToggle.setIcon(new ImageIcon(getAppDir() + "/img/clone.png"));
		modeTogglePanel.add(cloneToggle, c);
		cloneToggle.addActionListener(this);

		moveToggle = new JToggleButton();
		modeGroup.add(moveToggle);
		moveToggle.setIcon(new ImageIcon(getAppDir() + "/img/move.png"));
		modeTogglePanel.add(moveToggle, c);
		moveToggle.addActionListener(this);
		// Move is the starting mode, so the first refreshSidePanel shows the axis checkboxes.
		moveToggle.setSelected(true);

		cutToggle = new JToggleButton();
		modeGroup.add(cutToggle);
		cutToggle.setIcon(new ImageIcon(getAppDir() + "/img/cut.png"));
		modeTogglePanel.add(cutToggle, c);
		cutToggle.addActionListener(this);

		hideToggle = new JToggleButton();
		modeGroup.add(hideToggle);
		hideToggle.setIcon(new ImageIcon(getAppDir() + "/img/hide.png"));
		modeTogglePanel.add(hideToggle, c);
		hideToggle.addActionListener(this);

		rotateToggle = new JToggleButton();
		modeGroup.add(rotateToggle);
		rotateToggle.setIcon(new ImageIcon(getAppDir() + "/img/rotate.png"));
		modeTogglePanel.add(rotateToggle, c);
		rotateToggle.addActionListener(this);

		removeToggle = new JToggleButton();
		modeGroup.add(removeToggle);
		removeToggle.setIcon(new ImageIcon(getAppDir() + "/img/remove.png"));
		modeTogglePanel.add(removeToggle, c);
		removeToggle.addActionListener(this);

		paintToggle = new JToggleButton();
		modeGroup.add(paintToggle);
		paintToggle.setIcon(new ImageIcon(getAppDir() + "/img/paint.png"));
		modeTogglePanel.add(paintToggle, c);
		paintToggle.addActionListener(this);

		weightToggle = new JToggleButton();
		modeGroup.add(weightToggle);
		weightToggle.setIcon(new ImageIcon(getAppDir() + "/img/weight.png"));
		modeTogglePanel.add(weightToggle, c);
		weightToggle.addActionListener(this);

		// The axis checkboxes start all selected; the box is shown in move, rotate, cut and clone
		// modes.
		axisBox = Box.createHorizontalBox();
		xCheck = new JCheckBox("X");
		xCheck.setSelected(true);
		xCheck.addItemListener(this);
		axisBox.add(xCheck);
		yCheck = new JCheckBox("Y");
		yCheck.setSelected(true);
		yCheck.addItemListener(this);
		axisBox.add(yCheck);
		zCheck = new JCheckBox("Z");
		zCheck.setSelected(true);
		zCheck.addItemListener(this);
		axisBox.add(zCheck);

		// Five buttons for 0%, 25%, 50%, 75% and 100%. Button i means fraction i * 0.25, and 100%
		// is selected at start.
		ButtonGroup itemGroup = new ButtonGroup();
		percentButtons = new JRadioButton[5];
		for (int i = 0; i < percentButtons.length; i++)
		{
			percentButtons[i] = new JRadioButton((i * 25) + "%");
			itemGroup.add(percentButtons[i]);
			percentButtons[i].addActionListener(this);
		}
		percentButtons[4].setSelected(true);

		refreshSidePanel();
		return sidePanel;
	}

	/**
	 * Rebuilds the mode-dependent part of sidePanel from the selected toggle and pushes the
	 * matching settings into the Mesh. It first clears the item selection and all axes, so a mode
	 * without the axis box leaves every axis off. Modes not listed here add nothing.
	 */
	private void refreshSidePanel()
	{
		// Keeps component 0, the fixed panel built by createSidePanel.
		while (sidePanel.getComponentCount() > 1)
		{
			sidePanel.remove(1);
		}

		scene.selectItem(-1);
		scene.setAxes(false, false, false);
		if (moveToggle.isSelected() || rotateToggle.isSelected() ||
			cutToggle.isSelected() || cloneToggle.isSelected())
		{
			sidePanel.add(axisBox);
			scene.setAxes(xCheck.isSelected(),
				yCheck.isSelected(), zCheck.isSelected());
		}
		else if (paintToggle.isSelected())
		{
			// Two columns of materials, one radio button per Material entry in the order
			// getEntries returns them, with the first one selected.
			JPanel panel = new JPanel(
				new GridLayout(Material.count() / 2, 2));
			ButtonGroup group = new ButtonGroup();
			materialButtons = new JRadioButton[Material.count()];

			int i = 0;
			for (Map.Entry<Integer, Material> entry
				: Material.getEntries())
			{
				materialButtons[i] = new JRadioButton(entry.getValue().name);
				// The id travels in the component name so that mouseDragged can find the Material
				// again with findById.
				materialButtons[i].setName(entry.getKey() + "");
				// Textured materials show their scaled icon, switch to the full icon when
				// selected, and take their background from the texture's top-left pixel. Others
				// use ambientColor ORed with group.
				if (entry.getValue().scaledIcon != null)
				{
					materialButtons[i].setIcon(
						new ImageIcon(entry.getValue().scaledIcon));
					materialButtons[i].setSelectedIcon(
						new ImageIcon(entry.getValue().icon));
					materialButtons[i].setBackground(new Color(
						entry.getValue().texture.getRGB(0, 0)));
				}
				else
				{
					materialButtons[i].setBackground(new Color(
						entry.getValue().ambientColor | entry.getValue().group));
				}

				group.add(materialButtons[i]);
				panel.add(materialButtons[i]);
				i++;
			}
			materialButtons[0].setSelected(true);
			sidePanel.add(panel);
		}
		else if (weightToggle.isSelected())
		{
			Box box = Box.createVerticalBox();
			box.add(Box.createVerticalGlue());

			ButtonGroup itemGroup = new ButtonGroup();
			// One radio button per bone. With no bones nothing is selected, and the item stays at
			// -1 from the reset above.
			itemButtons = new JRadioButton[scene.bones.size()];
			for (int i = 0; i < itemButtons.length; i++)
			{
				itemButtons[i] = new JRadioButton(scene.bones.get(i).name);
				itemGroup.add(itemButtons[i]);
				box.add(itemButtons[i]);
				itemButtons[i].addActionListener(this);
			}

			if (itemButtons.length != 0)
			{
				itemButtons[0].setSelected(true);
			}

			// Only button 0 can be selected at this point, so this selects bone 0 in the Mesh
			// whenever there is one.
			for (int i = 0; i < itemButtons.length; i++)
			{
				if (itemButtons[i].isSelected())
				{
					scene.selectItem(i);
					break;
				}
			}

			box.add(Box.createVerticalGlue());
			// The shared percent buttons move into this box, and the Mesh gets the fraction of the
			// selected one at 0.25 per step; the default 100% button gives 1.0.
			for (int i = 0; i < percentButtons.length; i++)
			{
				box.add(percentButtons[i]);
				if (percentButtons[i].isSelected())
				{
					scene.setFraction(i * 0.25f);
				}
			}
			box.add(Box.createVerticalGlue());
			sidePanel.add(box);
		}

		sidePanel.revalidate();
		sidePanel.repaint();
	}

	/**
	 * Runs once the GL context exists. Wraps the GL in DebugGL so that GL errors surface on the
	 * call that caused them, and enables depth testing, front-face culling, alpha blending and
	 * texturing. In capture mode it also builds the offscreen target. The animator starts last,
	 * and display does nothing while it is not animating.
	 */
	@Override
	public void init(GLAutoDrawable drawable)
	{
		drawable.setGL(new DebugGL(drawable.getGL()));
		GL gl = drawable.getGL();

		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glShadeModel(GL.GL_SMOOTH);

		gl.glEnable(GL.GL_CULL_FACE);
		gl.glCullFace(GL.GL_FRONT);

		gl.glEnable(GL.GL_BLEND);
		// Color uses ordinary alpha blending while destination alpha accumulates coverage, so with
		// the zero clear alpha below, the background of a captured PNG stays transparent.
		gl.glBlendFuncSeparate(
			GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA,
			GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glClearColor(0.90f, 0.90f, 0.90f, 0);
		gl.glHint(GL.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);

		// Capture mode renders into a renderSize square texture plus a 24-bit depth renderbuffer
		// instead of the window, so the image size does not depend on the window size. The texture
		// call passes null data, which only allocates storage.
		if (scene.captureMode)
		{
			int[] ids = new int[1];

			gl.glGenFramebuffersEXT(1, ids, 0);
			framebufferId = ids[0];
			gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, framebufferId);

			gl.glGenTextures(1, ids, 0);
			textureId = ids[0];
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureId);
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA,
				renderSize, renderSize, 0, GL.GL_RGBA,
				GL.GL_INT, null);
			gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT,
				GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_TEXTURE_2D, textureId, 0);

			gl.glGenRenderbuffersEXT(1, ids, 0);
			renderbufferId = ids[0];
			gl.glBindRenderbufferEXT(GL.GL_RENDERBUFFER_EXT, renderbufferId);
			gl.glRenderbufferStorageEXT(GL.GL_RENDERBUFFER_EXT,
				GL.GL_DEPTH_COMPONENT24, renderSize, renderSize);
			gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT,
				GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT, renderbufferId);

			// Unbinding makes the window the default target again; display binds the framebuffer
			// for each capture frame.
			gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, 0);
			gl.glBindRenderbufferEXT(GL.GL_RENDERBUFFER_EXT, 0);
		}

		glu = new GLU();
		animator = new FPSAnimator(this, frameRate);
		animator.start();
	}

	/**
	 * Called by the animator for each frame. It sets projection and view from a local copy of the
	 * camera, saves the matrices for picking and draws the Mesh; in capture mode it also reads the
	 * offscreen image back and writes it as a PNG.
	 */
	@Override
	public synchronized void display(GLAutoDrawable drawable)
	{
		if (!animator.isAnimating())
		{
			return;
		}

		final GL gl = drawable.getGL();
		// This frame's copy of the camera, so that an icon's camera stays with its own model.
		float cameraAngle = App.cameraAngle, viewScale = App.viewScale,
			cameraHeight = App.cameraHeight, zScale = App.zScale;

		// Capture frames go to the offscreen framebuffer with a viewport of the render size. The
		// old viewport is pushed so it can be restored after readback.
		if (scene.captureMode)
		{
			if (scene.largeCapture)
			{
				// These overrides change only this frame's copy of the camera, so every later
				// file in a directory run gets its own. With angle pi/2 the eye sits at
				// targetY + 282.8 and looks along -Y horizontally. zoom becomes exactly 256.
				cameraAngle = (float)Math.PI / 2f;
				viewScale = 256 / (float)Math.sqrt(2);
				cameraHeight = 0f;
				zScale = 1f;
			}

			gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, framebufferId);
			gl.glPushAttrib(GL.GL_VIEWPORT_BIT);
			gl.glViewport(0, 0, renderSize, renderSize);
		}

		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();

		// The ortho box is 2 * zoom high and ratio times as wide; for example, viewScale 128 gives
		// zoom 181.0 and a 362-unit tall view.
		float zoom = (float)Math.sqrt(2) * viewScale;
		float ratio = getWidth() / (float)getHeight();
		gl.glOrtho(-zoom * ratio, zoom * ratio, -zoom, zoom, 50, 500);

		float cosAngle = (float)Math.cos(cameraAngle);
		float sinAngle = (float)Math.sin(cameraAngle);
		// gluLookAt is multiplied into the projection matrix here, not the modelview one. The eye
		// orbits 282.8 units from the target in the XY plane at cameraAngle, so angle pi/4 puts it
		// 200 units along both +X and +Y. Its height and the target's z are multiplied by zScale
		// to match the modelview scaling below.
		float distance = 200f * (float)Math.sqrt(2);
		glu.gluLookAt(
			distance * cosAngle + targetX,
			distance * sinAngle + targetY,
			(cameraHeight + targetZ) * zScale,
			targetX, targetY, targetZ * zScale, 0f, 0f, 1f);

		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Stretches model z by zScale; the camera above applies the same factor to its z values,
		// so the target keeps pointing at the scaled geometry.
		gl.glScalef(1f, 1f, zScale);

		// Сохраним матрицы для обратного проецирования
		gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
		gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelviewMatrix, 0);
		// Because the look-at transform sits in the projection matrix, entries 2, 6 and 10 of this
		// column-major array form its depth row. For this ortho range that row equals the viewing
		// direction times 2/450, so the negated values passed to setEyeOffset below point from the
		// target toward the eye.
		gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projectionMatrix, 0);

		// =========================================================================
		//
		// Установим вектор по которому будет смещена
		// точка для определения расположения глаз в пространстве
		//
		// =========================================================================
		scene.setEyeOffset(
			(float)-projectionMatrix[2],
			(float)-projectionMatrix[6],
			(float)-projectionMatrix[10]);
		// =========================================================================

		scene.draw(gl);

		// Each capture frame takes its image name from the Mesh. A null name closes the window
		// instead, and windowClosing then stops the animator and clears frame for main.
		if (scene.captureMode)
		{
			String fileName;
			if ((fileName = scene.nextFileName()) == null)
			{
				frame.dispatchEvent(new WindowEvent(
					frame, WindowEvent.WINDOW_CLOSING));
				return;
			}

			// 4 bytes per pixel, which is 16,777,216 bytes at the default 2048.
			ByteBuffer buffer =
				ByteBuffer.allocateDirect(renderSize * renderSize * 4);
			gl.glReadPixels(0, 0, renderSize, renderSize,
				GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buffer);

			gl.glPopAttrib();
			gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, 0);

			BufferedImage image = new BufferedImage(renderSize, renderSize,
				BufferedImage.TYPE_INT_ARGB);
			// glReadPixels returns rows bottom-up, so row y goes to image row renderSize - 1 - y.
			// For example, pixel (3, 0) starts at byte 12 and lands at (3, 2047) when renderSize
			// is 2048.
			for (int x = 0; x < renderSize; x++)
			{
				for (int y = 0; y < renderSize; y++)
				{
					int index = (x + renderSize * y) * 4;
					int red = buffer.get(index) & 0xFF;
					int green = buffer.get(index + 1) & 0xFF;
					int blue = buffer.get(index + 2) & 0xFF;
					int alpha = buffer.get(index + 3) & 0xFF;
					image.setRGB(x, renderSize - (y + 1), (alpha << 24) |
						(red << 16) | (green << 8) | blue);
				}
			}

			try
			{
				// Large captures keep only a 64 by 64 crop: the image is scaled to 1024 square,
				// and source pixels 480 to 544 on both axes (the square around the centre 512) are
				// copied 1:1.
				if (scene.largeCapture)
				{
					int size = 64;
					Image scaled = image.getScaledInstance(
						1024, 1024, Image.SCALE_SMOOTH);
					image = new BufferedImage(size, size,
						BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = image.createGraphics();
					g.drawImage(scaled, 0, 0, size, size, 480, 480, 544, 544, null);
					g.dispose();
				}
				// The image is written next to the model in baseDir, with an x prefix while
				// flipCapture is set. A failed write is only printed, and the frame still counts
				// as done.
				ImageIO.write(image, "png",
					new File(baseDir + "/" +
						(scene.flipCapture ? "x" : "") + fileName));
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			// Toggled after each image, so unless the Mesh changes it, successive images alternate
			// between the plain and the x-prefixed name.
			scene.flipCapture = !scene.flipCapture;
		}
	}

	/**
	 * Keeps the GL viewport equal to the canvas; display reads it back into viewport for
	 * unproject.
	 */
	@Override
	public void reshape(GLAutoDrawable drawable,
		int x, int y, int width, int height)
	{
		GL gl = drawable.getGL();
		gl.glViewport(0, 0, width, height);
	}

	/**
	 * Any display change aborts with an exception.
	 */
	@Override
	public void displayChanged(GLAutoDrawable drawable,
		boolean modeChanged, boolean deviceChanged)
	{
		throw new UnsupportedOperationException(
			"Changing display is not supported.");
	}

	/**
	 * Keys 1 to 3 each flip one axis checkbox, then call itemStateChanged with a hand-made event
	 * for that box, which sends all three axis flags to the Mesh. Other letters map to Mesh
	 * commands: Z and X scale by 1.1 and its inverse, and M exports the scene through
	 * VrmlExporter.
	 */
	@Override
	public void keyPressed(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_1)
		{
			xCheck.setSelected(!xCheck.isSelected());
			itemStateChanged(new ItemEvent(
				xCheck, -1, null, ItemEvent.SELECTED));
		}
		else if (e.getKeyCode() == KeyEvent.VK_2)
		{
			yCheck.setSelected(!yCheck.isSelected());
			itemStateChanged(new ItemEvent(
				yCheck, -1, null, ItemEvent.SELECTED));
		}
		else if (e.getKeyCode() == KeyEvent.VK_3)
		{
			zCheck.setSelected(!zCheck.isSelected());
			itemStateChanged(new ItemEvent(
				zCheck, -1, null, ItemEvent.SELECTED));
		}
		else if (e.getKeyCode() == KeyEvent.VK_S)
		{
			scene.onKeyS();
		}
		else if (e.getKeyCode() == KeyEvent.VK_D)
		{
			scene.onKeyD();
		}
		else if (e.getKeyCode() == KeyEvent.VK_R)
		{
			scene.reset();
		}
		else if (e.getKeyCode() == KeyEvent.VK_Z)
		{
			scene.scaleBy(1.1f);
		}
		else if (e.getKeyCode() == KeyEvent.VK_X)
		{
			scene.scaleBy(1f / 1.1f);
		}
		else if (e.getKeyCode() == KeyEvent.VK_W)
		{
			scene.onKeyW();
		}
		else if (e.getKeyCode() == KeyEvent.VK_U)
		{
			scene.onKeyU();
		}
		else if (e.getKeyCode() == KeyEvent.VK_I)
		{
			scene.onKeyI();
		}
		else if (e.getKeyCode() == KeyEvent.VK_T)
		{
			scene.onKeyT();
		}
		else if (e.getKeyCode() == KeyEvent.VK_M)
		{
			VrmlExporter.export(scene);
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	/**
	 * Starts a gesture by clearing pickHit and the camera-drag marker. A left press picks along
	 * the ray under the cursor for the current mode, while a middle or right press records the
	 * position for a camera drag. Clone, cut and remove act once on press after picking. Paint,
	 * weight and hide run the drag handler, so a click without motion also applies.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		pickHit = false;
		lastMouseX = Integer.MAX_VALUE;

		if (SwingUtilities.isLeftMouseButton(e))
		{
			if (selectToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), true);
			}
			else if (cloneToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), false);
				scene.cloneSelection();
			}
			else if (moveToggle.isSelected() || rotateToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), false);
				if (rotateToggle.isSelected())
				{
					// Rotate mode anchors on x but stores it in lastMouseY, leaving lastMouseX at
					// its marker so the release still autosaves.
					lastMouseY = e.getX();
				}
			}
			else if (cutToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), false);
				scene.cutSelection();
			}
			else if (removeToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), false);
				// A remove is applied and committed within the single press.
				scene.beginRemove();
				scene.commit();
			}
			else if (paintToggle.isSelected() ||
				weightToggle.isSelected() || hideToggle.isSelected())
			{
				mouseDragged(e);
			}
		}
		else if (SwingUtilities.isMiddleMouseButton(e) ||
			SwingUtilities.isRightMouseButton(e))
		{
			lastMouseX = e.getX();
			lastMouseY = e.getY();
		}
	}

	/**
	 * Ends a gesture. On a left release it commits unless a pick hit during the gesture, then
	 * autosaves unless the latest press started a middle or right camera drag. It always resets
	 * the marker and clears the status text.
	 */
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (SwingUtilities.isLeftMouseButton(e))
		{
			if (!pickHit)
			{
				scene.commit();
			}
			// Автосохранение с отметкой времени в имени файла
			if (lastMouseX == Integer.MAX_VALUE)
			{
				// Inserts the time in 10-second units before the file's own extension. At
				// 1234567890000 ms, "a.b/m.vtm" becomes "a.b/m123456789.vtm". Saves within the same
				// 10 seconds overwrite one file.
				scene.save(modelPath.replaceFirst("\\.(?=[^./\\\\]*$)",
					(int)(System.currentTimeMillis() / 10000) + "."));
			}
		}

		lastMouseX = Integer.MAX_VALUE;
		statusLabel.setText(" ");
	}

	/**
	 * Handles motion with a button held, and is also called from mousePressed. Left-button work
	 * depends on the mode toggle; the middle button pans the target and the right button orbits
	 * the camera, both by the pixel change since the previous event.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (SwingUtilities.isLeftMouseButton(e))
		{
			if (selectToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), true);
			}
			else if (cloneToggle.isSelected() || moveToggle.isSelected() ||
				cutToggle.isSelected())
			{
				// Move, clone and cut pass the near-to-far ray under the cursor to the Mesh and
				// show its hit point, if any, in the status label; Locale.US keeps a dot as the
				// decimal separator.
				double[] p1 = unproject(e.getX(), e.getY(), 0);
				double[] p2 = unproject(e.getX(), e.getY(), 1);
				scene.setRay(p1[0], p1[1], p1[2], p2[0], p2[1], p2[2]);

				Vector3 pickHit;
				if ((pickHit = scene.getPickHit()) != null)
				{
					statusLabel.setText(String.format(Locale.US,
						"%.1f  %.1f  %.1f", pickHit.x, pickHit.y, pickHit.z));
				}
			}
			else if (rotateToggle.isSelected())
			{
				// One rotateBy step for each 20 pixels of horizontal travel, re-anchoring on each
				// step. For example, anchor 100 and x 125 give rotateBy(1) and a new anchor of
				// 125, while x 90 does nothing.
				if (e.getX() >= lastMouseY + 20)
				{
					scene.rotateBy(1);
					lastMouseY = e.getX();
				}
				else if (e.getX() <= lastMouseY - 20)
				{
					scene.rotateBy(-1);
					lastMouseY = e.getX();
				}
			}
			else if (paintToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), false);

				// The selected material button's name holds the Material id; material stays null
				// if no button is selected.
				Material material = null;
				for (int i = 0; i < materialButtons.length; i++)
				{
					if (materialButtons[i].isSelected())
					{
						material = Material.findById(
							Integer.parseInt(materialButtons[i].getName()));
						break;
					}
				}

				scene.setMaterial(material);
				scene.commit();
			}
			else if (weightToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), false);
				scene.adjustWeight();
				scene.commit();
			}
			else if (hideToggle.isSelected())
			{
				pickAt(e.getX(), e.getY(), false);
				scene.toggleHide();
				scene.commit();
			}
		}
		else if (SwingUtilities.isMiddleMouseButton(e))
		{
			float cosAngle = (float)Math.cos(cameraAngle);
			float sinAngle = (float)Math.sin(cameraAngle);

			// Pans by 0.0025 * viewScale world units per pixel, so 10 pixels at viewScale 128 move
			// 3.2 units. Horizontal motion shifts the target along (-sin, cos) of cameraAngle,
			// across the view direction; vertical motion shifts targetZ.
			float distX = (lastMouseX - e.getX()) * viewScale * 0.0025f;
			float distY = (lastMouseY - e.getY()) * viewScale * 0.0025f;
			targetY += distX * cosAngle;
			targetX -= distX * sinAngle;
			targetZ -= distY;

			lastMouseX = e.getX();
			lastMouseY = e.getY();
		}
		else if (SwingUtilities.isRightMouseButton(e))
		{
			// Orbits by 0.01 radians per pixel, so 100 pixels are about 57 degrees. Vertical
			// motion changes the eye height by one unit per pixel, clamped to -200..200.
			cameraAngle += (lastMouseX - e.getX()) * 0.01f;
			cameraHeight -= lastMouseY - e.getY();
			cameraHeight = Math.max(-200f, cameraHeight);
			cameraHeight = Math.min(200f, cameraHeight);

			lastMouseX = e.getX();
			lastMouseY = e.getY();
		}
	}

	/**
	 * Unprojects the cursor at depth 0 and 1 into the near and far points, hands that segment to
	 * the Mesh, and records any hit in pickHit. addVirtual is true only in select mode.
	 */
	private void pickAt(int x, int y, boolean addVirtual)
	{
		double[] p1 = unproject(x, y, 0);
		double[] p2 = unproject(x, y, 1);
		if (scene.pickSegment(p1[0], p1[1], p1[2],
			p2[0], p2[1], p2[2], addVirtual))
		{
			pickHit = true;
		}
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	/**
	 * Wheel down (positive rotation) grows viewScale by 10 percent, widening the view; any other
	 * rotation, including zero, shrinks it by the same factor.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if (e.getWheelRotation() > 0)
		{
			viewScale *= 1.1f;
		}
		else
		{
			viewScale /= 1.1f;
		}
	}

	/**
	 * The link and mirror checkboxes set their own Mesh flag. Any other item, including the
	 * synthetic events from keyPressed, sends all three axis checkbox states to setAxes.
	 */
	@Override
	public void itemStateChanged(ItemEvent ae)
	{
		if (ae.getItem() == linkVerticesCheck)
		{
			scene.setLinkVertices(linkVerticesCheck.isSelected());
		}
		else if (ae.getItem() == mirrorCheck)
		{
			scene.setMirror(mirrorCheck.isSelected());
		}
		else
		{
			scene.setAxes(
				xCheck.isSelected(),
				yCheck.isSelected(),
				zCheck.isSelected());
		}
	}

	/**
	 * Dispatches the side panel's buttons, toggles and combos by comparing the event source.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// Open, merge and undo all pick a file with the same chooser. A .dae file is converted
		// first with DAEImport.convertToVtm, and the returned path is loaded. Only open clears the
		// scene and makes the file the autosave base path; the second load argument is false only
		// for undo.
		if (ae.getSource() == openButton ||
			ae.getSource() == mergeButton ||
			ae.getSource() == undoButton)
		{
			int result = fileChooser.showOpenDialog(this);
			if (result == JFileChooser.APPROVE_OPTION)
			{
				String filePath = fileChooser.getSelectedFile().getAbsolutePath();
				if (filePath.endsWith(".dae"))
				{
					filePath = DAEImport.convertToVtm(filePath);
				}

				if (ae.getSource() == openButton)
				{
					scene.clear();
					modelPath = filePath;
				}

				scene.load(filePath, ae.getSource() != undoButton, null);
			}
		}
		else if (ae.getSource() == saveButton)
		{
			int result = fileChooser.showSaveDialog(this);
			if (result == JFileChooser.APPROVE_OPTION)
			{
				// The chosen path also becomes modelPath, the base for later autosaves.
				modelPath = fileChooser.getSelectedFile().getAbsolutePath();
				scene.save(modelPath);
			}
		}
		else if (ae.getSource() == selectToggle ||
			ae.getSource() == cloneToggle || ae.getSource() == cutToggle ||
			ae.getSource() == removeToggle || ae.getSource() == moveToggle ||
			ae.getSource() == rotateToggle || ae.getSource() == paintToggle ||
			ae.getSource() == weightToggle || ae.getSource() == hideToggle)
		{
			refreshSidePanel();
		}
		else if (ae.getSource() == prevButton)
		{
			// Prev and next step by -0.01 and 0.01 and start playback; pause calls moveBy(0)
			// without changing playback, and stop turns playback off.
			scene.moveBy(-0.01f);
			scene.setPlaying(true);
		}
		else if (ae.getSource() == nextButton)
		{
			scene.moveBy(0.01f);
			scene.setPlaying(true);
		}
		else if (ae.getSource() == pauseButton)
		{
			scene.moveBy(0f);
		}
		else if (ae.getSource() == stopButton)
		{
			nextButton.setSelected(false);
			scene.setPlaying(false);
		}
		else if (ae.getSource() == lightCombo)
		{
			scene.setLight(lightCombo.getSelectedIndex());
		}
		else if (ae.getSource() == selectionCombo)
		{
			scene.setSelection(selectionCombo.getSelectedIndex());
		}
		else if (ae.getSource() == roundCombo)
		{
			// Index 0..5 gives 4 / 2^index, that is 4, 2, 1, 0.5, 0.25 and 0.125, matching the
			// combo labels.
			scene.roundScale = 4f / (float)Math.pow(2, roundCombo.getSelectedIndex());
		}
		else
		{
			// Bone buttons exist only after weight mode has been shown. Percent button i sets
			// fraction i * 0.25, so 75% gives 0.75.
			if (itemButtons != null)
			{
				for (int i = 0; i < itemButtons.length; i++)
				{
					if (ae.getSource() == itemButtons[i])
					{
						scene.selectItem(i);
						return;
					}
				}
			}
			for (int i = 0; i < percentButtons.length; i++)
			{
				if (ae.getSource() == percentButtons[i])
				{
					scene.setFraction(i * 0.25f);
					return;
				}
			}
		}
	}

	@Override
	public void windowActivated(WindowEvent e)
	{
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
	}

	/**
	 * Closing the window, whether by the user or by display at the end of a capture, disposes it,
	 * stops the animator and clears the static frame that main's directory loop waits on.
	 */
	@Override
	public void windowClosing(WindowEvent e)
	{
		frame.dispose();
		animator.stop();
		frame = null;
	}

	@Override
	public void windowDeactivated(WindowEvent e)
	{
	}

	@Override
	public void windowDeiconified(WindowEvent e)
	{
	}

	@Override
	public void windowIconified(WindowEvent e)
	{
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
	}

	/**
	 * Turns a canvas pixel into a world point using the viewport and matrices from the last
	 * display. y is flipped because AWT counts from the top and GL from the bottom, and depth 0 or
	 * 1 selects the near or far plane. The first three values of the returned array hold the
	 * point.
	 */
	private double[] unproject(int x, int y, int depth)
	{
		double[] result = new double[4];
		y = getHeight() - y;
		glu.gluUnProject(x, y, depth,
			modelviewMatrix, 0, projectionMatrix, 0, viewport, 0, result, 0);
		return result;
	}

	/**
	 * With no arguments, opens the editor on simple.vtm from the application directory. With a
	 * path, it runs capture mode, and a second argument sets renderSize and sets viewScale to
	 * renderSize / 16 (2048 gives 128, the default). A directory is walked recursively: each .vtm
	 * gets its own capture window, main polls the static frame every second until that window
	 * closes so files render one at a time, and other files are skipped.
	 */
	public static final void main(String[] args)
	{
		if (args.length == 2)
		{
			renderSize = Integer.parseInt(args[1]);
			viewScale = renderSize / 16f;
		}

		if (args.length > 0)
		{
			File file = new File(args[0]);
			if (file.isDirectory())
			{
				System.out.println("Parse dir " + file);
				// Subdirectories recurse with only the path, so renderSize and viewScale set from
				// a second argument carry over through the static fields.
				for (File f : file.listFiles())
				{
					if (f.isDirectory())
					{
						main(new String[]{f.getPath()});
					}
					else if (f.getName().endsWith(".vtm"))
					{
						main(new String[]{f.getPath()});
						try
						{
							while (frame != null)
							{
								Thread.sleep(1000);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
				return;
			}
		}

		GLCapabilities capabilities = new GLCapabilities();
		capabilities.setRedBits(8);
		capabilities.setBlueBits(8);
		capabilities.setGreenBits(8);
		capabilities.setAlphaBits(8);

		final JFrame frame = new JFrame("Editor");
		JPanel panel = new JPanel(new BorderLayout());
		frame.getContentPane().add(panel);

		App app = new App(frame);
		panel.add(app, BorderLayout.CENTER);
		frame.setSize(1024, 1024);

		// A path argument turns on capture mode before the window is shown, because init builds
		// the offscreen framebuffer only when captureMode is already set.
		if (args.length > 0)
		{
			modelPath = args[0];
			app.scene.captureMode = true;
			baseDir = new File(modelPath).getAbsoluteFile().getParent();
			System.out.println("Path " + baseDir);
		}
		else
		{
			modelPath = getAppDir() + "/simple.vtm";
		}

		app.scene.load(modelPath, true, null);
		// Only the editor gets the side panel and a maximized window; a capture window stays
		// undecorated at 1024 square.
		if (!app.scene.captureMode)
		{
			panel.add(new JScrollPane(
				app.createSidePanel()), BorderLayout.AFTER_LINE_ENDS);
			frame.setSize(1024, 1024);
			frame.setExtendedState(
				frame.getExtendedState() | JFrame.MAXIMIZED_HORIZ |
				JFrame.MAXIMIZED_VERT);
		}
		else
		{
			frame.setUndecorated(true);
		}

		frame.addWindowListener(app);
		frame.setVisible(true);
		app.requestFocus();
	}

	/**
	 * Returns the directory containing this class's code source (the jar or class folder), used
	 * for icons and the default model; returns null if that location is not a valid URI.
	 */
	public static String getAppDir()
	{
		try
		{
			return new File(App.class.getProtectionDomain()
				.getCodeSource().getLocation().toURI().getPath()).getParent();
		}
		catch (URISyntaxException ex)
		{
			return null;
		}
	}
}

/*
 * Overrides Menu to insert an extra item at index 4, just before exit, when portalLinkEnabled is
 * set and the language is 1 or 4. enterScreen raises the main menu to six rows and redoes its
 * layout, drawMainMenu draws the labels in that order, and handleMainKey sends selection of index
 * 4 to openPromoLink while other selections fall through to Menu. paint and handleKey also cover a
 * mode in which showingCustom draws customImage alone on black until the next key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu that adds a custom sixth main-menu item when the link is enabled and the language is 1 or 4.
 * Mid.language indexes customNames, customImagePaths and promoUrls, so only values 0 to 4 are
 * valid.
 */
public class PromoScreen extends Menu
{
	boolean showingCustom;
	Image customImage;

	// Allows a custom menu item to be added to the menu
	final String[] customNames =
	{
		"CustomStr01", "+ de jeux", "CustomStr03", "CustomStr04", "Más juegos"
	};
	
	final String[] customImagePaths = 
	{
		"/custom00.png", "/custom01.png", "/custom02.png", "/custom03.png", "/custom04.png"
	};

	static boolean portalLinkEnabled = true;
	final boolean promoLinks = true;

	final String[] promoUrls = 
	{
		"","http://portal1.example/return","","","http://portal2.example/games/"
	};

	public PromoScreen(Mid midlet, int width, int height, boolean full) throws Exception
	{
		super(midlet, width, height, full);

		// The property can only switch the link on; a missing value or anything but "1" leaves the
		// static flag as it was.
		String linkProperty = midlet.getAppProperty("OrangeLink");

		if ((linkProperty != null) && (linkProperty.equals("1")))
		{
			portalLinkEnabled = true;
		}
	}

	/**
	 * While the custom image shows, any key just closes it and drops the image for collection; the
	 * key is not passed on.
	 */
	public void handleKey(int k)
	{
		if (portalLinkEnabled && (showingCustom) && ((Mid.language == 1) || (Mid.language == 4)))
		{
			showingCustom = false;
			customImage = null;
			
			System.gc();
		}
		else
		{
			super.handleKey(k);
		}
	}

	public void handleMainKey(int k)
	{
		// Only select keys are handled here; any other key is ignored rather than passed to Menu.
		if ((k == Canvas.KEY_NUM5) || (k == -5) || (k == -6))
		{
			if (portalLinkEnabled && (selectedIndex == 4) && ((Mid.language == 1) || (Mid.language == 4)))
			{
				GameScreen.sound.play();
				
				// Open promo link
				openPromoLink();				
			}
			else
			{
				super.handleMainKey(k);
			}
		}
	}

	public void paint(Graphics g)
	{
		if (portalLinkEnabled && showingCustom && ((Mid.language == 1) || (Mid.language == 4)))
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			if (customImage != null)
			{
				g.drawImage(customImage, screenWidth >> 1, screenHeight >> 1, (Graphics.VCENTER | Graphics.HCENTER));
			}		
		}
		else
		{
			super.paint(g);
		}
	}

	public void drawMainMenu(Graphics g)
	{
		if (portalLinkEnabled && ((Mid.language == 1) || (Mid.language == 4)))
		{
			int y;
			int index = 0;
			// This local shadows the field, so highlighting compares against this.selectedIndex.
			int selectedIndex = 0;
			int opt = 0;

			String s = "";
			boolean found = false;
			y = getContentY();

			if (scrollable)
			{
				y = drawScrollArrows(g, y, true);

				// Only rows visibleFirst to lastVisibleIndex - 1 are drawn; for example, 2 to 5
				// draws help, credits and the custom item.
				for (int i = visibleFirst; i < lastVisibleIndex; i++)
				{
					found = false;

					switch (i)
					{
					case 0:
						s = TextResources.play.toUpperCase();
						found = true;
						break;
					case 1:
						s = TextResources.options.toUpperCase();
						found = true;
						break;
					case 2:
						s = TextResources.help.toUpperCase();
						found = true;
						break;
					case 3:
						s = TextResources.credits.toUpperCase();
						found = true;
						break;
					case 4:
						s = customNames[Mid.language].toUpperCase();
						found = true;
						break;
					}

					// With six items the last row, index 5, gets the exit label.
					if ((!found) && (i == (itemCount - 1)))
					{
						s = TextResources.exit.toUpperCase();
					}

					y = drawOption(g, s, y, this.selectedIndex == i, false);
				}

				y = drawScrollArrows(g, y, false);
			}
			else
			{
				// Each post-increment moves the row index on, so rows 0 to 5 are matched in order.
				y = drawOption(g, TextResources.play.toUpperCase(), y, this.selectedIndex == index++, false);
				y = drawOption(g, TextResources.options.toUpperCase(), y, this.selectedIndex == index++, false);
				y = drawOption(g, TextResources.help.toUpperCase(), y, this.selectedIndex == index++, false);
				y = drawOption(g, TextResources.credits.toUpperCase(), y, this.selectedIndex == index++, false);
				y = drawOption(g, customNames[Mid.language].toUpperCase(), y, this.selectedIndex == index++, false);
				opt = drawOption(g, TextResources.exit.toUpperCase(), y, this.selectedIndex == index++, false);
			}
		}
		else
		{
			super.drawMainMenu(g);
		}
	}

	private void openPromoLink()
	{
		try
		{
			// Pause the game momentarily
			GameScreen.suspended = true;
			
			// Show promo link
			Menu.midlet.platformRequest(promoUrls[Mid.language]);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	public void enterScreen(int parent)
	{
		super.enterScreen(parent);

		// Runs after Menu's own setup, so the larger item count, and the height and layout
		// computed from it, take effect for the main menu only.
		if (portalLinkEnabled && (parent == 0))
		{
			if ((Mid.language == 1) || (Mid.language == 4))
			{
				itemCount = 6;
				contentHeight = getMenuHeight(screenId);
				layoutList(screenId);
			}
		}
	}
}

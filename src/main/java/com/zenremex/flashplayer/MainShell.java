/*
 * Runs a borderless SWT window that hosts an embedded browser page and takes commands back from
 * that page, through the browser status text on Windows or the page title on other systems. The
 * constructor builds a splash shell, the main shell, a tray icon with an exit menu, a drag-handle
 * label and the browser, then runs the event loop until the main shell is disposed, so creating a
 * MainShell blocks. Commands are comma-separated strings whose second field is a tick that must
 * change before the same command runs again. The shared mb field keeps at most one message box
 * open at a time.
 */
package com.zenremex.flashplayer;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class MainShell{

	private Display display;
	private Shell splash,shell;
	private Tray tray;
	private ToolTip tip;
	private Browser browser;
	/**
	 * Second field of the last accepted command; an identical status or title with the same tick
	 * is ignored.
	 */
	private String timeTick="";
	/**
	 * Slots: 0,1 offset from the press point; 2,3 screen point of the press; 4 is 1 while the
	 * button is held; 5,6 shell location at the press.
	 */
	private int[] dragState = new int[7];//拉动标
	private boolean firstResize=true;
	private MessageBox mb;
	private String furl;
	private String shellTitle,tiptxt,exttxt,extmes,abtxt;

	public MainShell(String surl) {
		try {
			dragState[2]=dragState[3]=dragState[4]=0;
			// Base URL built from the working directory, which also resolves the relative image
			// paths below.
			furl="file:///"+new File("").getAbsolutePath()+"/resource/";
			//设置中文默认值
			shellTitle="动画播放器";
			tiptxt="播放器已经最小化";
			exttxt="退出";
			extmes="是否退出?";
			abtxt="动画播放器v1.0\n\n版权所有：示例科技有限公司   \n\n客服热线：400-000-0000、000-00000000\n\n网址：www.player-vendor.example\n\n邮箱：support@player-vendor.example";
			
			display = Display.getDefault();
			//启动画面
			splash = new Shell(display,SWT.ON_TOP|SWT.BORDER|SWT.RESIZE);
			splash.setSize(430,280);
			splash.setLayout(new FillLayout());
			Label splab=new Label(splash,SWT.NONE);
			// Images load relative to the working directory; a missing file throws, and the catch
			// at the end of the constructor skips all remaining setup.
			splab.setImage(new Image(display, "resource/icon/flash.jpg"));
			// Centred before pack, so the position uses the 430x280 size set above.
			setMiddleShell(splash);
			splash.pack();
			splash.open();
			//主窗体
			shell = new Shell(display,SWT.NO_TRIM);
			shell.setImage(new Image(display,"resource/icon/player.ico"));
			shell.setText(shellTitle);
			shell.setSize(430,280);
			tray = display.getSystemTray();
			TrayItem item = new TrayItem(tray, SWT.NONE);
			item.setImage(new Image(display,"resource/icon/player.ico"));
			tip = new ToolTip(shell, SWT.BALLOON|SWT.ICON_INFORMATION);
			tip.setAutoHide(true);
			tip.setMessage(tiptxt);
			item.setToolTip(tip);
			// Clicking the tray icon brings back a shell hidden by cmdMin.
			item.addListener (SWT.Selection, new Listener() {
					public void handleEvent(org.eclipse.swt.widgets.Event event) {
						if(!shell.isVisible()){shell.setVisible(true);}}
			});

			//设置托盘右击菜单
			final Menu traym = new Menu(shell, SWT.POP_UP);
			MenuItem exitItem = new MenuItem(traym, SWT.PUSH);
			exitItem.setText(exttxt);
			exitItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {widgetDefaultSelected(e);	}
				public void widgetDefaultSelected(SelectionEvent e) {
					// open() blocks in its own loop, so mb stays non-null while the dialog is up
					// and blocks a second dialog from the page or the tray.
					if(mb==null){
						mb=new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION | SWT.ON_TOP);
						mb.setText(exttxt);
						mb.setMessage(extmes);
						if(mb.open()==SWT.OK){
							// The tray goes first so its icon does not outlive the window;
							// disposing the shell ends the loop at the end of the constructor.
							tray.dispose();
							shell.dispose();
						}
						mb=null;}
				}
			});
			item.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					traym.setLocation(display.getCursorLocation());
					traym.setVisible(true);
				}
			});
			//拖动标
			final Label mover=new Label(shell,SWT.NONE);
			mover.setSize(116,24);
			mover.setBackgroundImage(new Image(display, "resource/icon/mmbg.bmp"));
			mover.setVisible(false);
			
			browser=new Browser(shell, SWT.NONE);
			browser.setSize(430,280);
			// The argument becomes a fragment, so "abc" loads player.htm#abc; "NoClient" loads the
			// page with no fragment.
			if(!surl.equals("NoClient")){
				surl="#"+surl;
			}else{
				surl="";
			}
			browser.setUrl(furl+"files/player.htm"+surl);
			
			//拉动窗口移动事件
			mover.addListener (SWT.MouseDown, new Listener() {
				public void handleEvent(org.eclipse.swt.widgets.Event event) {
					if (dragState[4] == 0)
					{
						dragState[4] = 1;
						Point screenPoint = shell.toDisplay (event.x, event.y);
						dragState[2] = screenPoint.x;
						dragState[3] = screenPoint.y;
						dragState[5] = shell.getLocation().x;
						dragState[6] = shell.getLocation().y;
					}
				}
			});
			mover.addListener (SWT.MouseUp, new Listener() {
				public void handleEvent(org.eclipse.swt.widgets.Event event) {
					dragState[4] = 0;
				}
			});
			mover.addListener (SWT.MouseMove, new Listener() {
				public void handleEvent(org.eclipse.swt.widgets.Event event) {
					if (dragState[4] == 1){
						Point screenPoint = shell.toDisplay (event.x, event.y);
						dragState[0] = screenPoint.x - dragState[2];
						dragState[1] = screenPoint.y - dragState[3];
						// Example: press at screen (500,300) with the shell at (100,50), then move
						// to (520,310); x=100-500+520=120 and y=50-300+310=60.
						int x=dragState[5] - dragState[2] + screenPoint.x;
						int y=dragState[6] - dragState[3] + screenPoint.y;
						shell.setLocation(x, y);
					}
				}
			});
			//适应操作系统
			if(System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1){
				//windows操作系统CMD指令监听
				browser.addStatusTextListener(new StatusTextListener() {
					public void changed(StatusTextEvent te) {
						try {
							String s=te.text.trim();
							// For "cmdResize,17,800,600" the tick is "17", the width 800 and the
							// height 600; a command with no comma throws
							// ArrayIndexOutOfBoundsException, caught and printed below.
							if(s.startsWith("cmd")&&!timeTick.equals(s.split(",")[1])){
								timeTick=s.split(",")[1];
								if(s.startsWith("cmdResize")){
									// The drag handle only becomes visible once the page has asked
									// for a size.
									if(!mover.getVisible()){mover.setVisible(true);}
									int width=Integer.parseInt(s.split(",")[2]);
									int height=Integer.parseInt(s.split(",")[3]);
									// Both branches set the size and recentre; firstResize only
									// changes from true to false.
									if(firstResize){
										shell.setSize(width,height);
										setMiddleShell(shell);
										firstResize=false;
									}else{
										shell.setSize(width,height);
										setMiddleShell(shell);
									}
								}
								// Hides the window to the tray and shows the balloon tip.
								if(s.startsWith("cmdMin")){
									shell.setVisible(false);
									tip.setVisible(true);
								}
								if(s.startsWith("cmdAbout")){
									if(mb==null){
										mb=new MessageBox(shell, SWT.OK|SWT.ICON_INFORMATION|SWT.ON_TOP);
										mb.setText(shellTitle);
										mb.setMessage(abtxt);
										mb.open();
										mb=null;}
								}
								if(s.startsWith("cmdClose")){
									if(mb==null){
										mb=new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION | SWT.ON_TOP);
										mb.setText(exttxt);
										mb.setMessage(extmes);
										if(mb.open()==SWT.OK){
											tray.dispose();
											shell.dispose();
										}
										mb=null;}
								}
							}
						} catch (Exception e) {e.printStackTrace();}
					}
				});
			}else{
				//linux操作系统CMD指令监听
				browser.addTitleListener(new TitleListener() {
					public void changed(TitleEvent te) {
						try {
							String s=te.title.trim();
							// Same protocol as the status-text listener, read from the page title.
							if(s.startsWith("cmd")&&!timeTick.equals(s.split(",")[1])){
								timeTick=s.split(",")[1];
								if(s.startsWith("cmdResize")){
									if(!mover.getVisible()){mover.setVisible(true);}
									int width=Integer.parseInt(s.split(",")[2]);
									int height=Integer.parseInt(s.split(",")[3]);
									if(firstResize){
										shell.setSize(width,height);
										setMiddleShell(shell);
										firstResize=false;
									}else{
										shell.setSize(width,height);
										setMiddleShell(shell);
									}
								}
								if(s.startsWith("cmdMin")){
									shell.setVisible(false);
									tip.setVisible(true);
								}
								if(s.startsWith("cmdAbout")){
									if(mb==null){
										mb=new MessageBox(shell, SWT.OK|SWT.ICON_INFORMATION|SWT.ON_TOP);
										mb.setText(shellTitle);
										mb.setMessage(abtxt);
										mb.open();
										mb=null;
										}
								}
								if(s.startsWith("cmdClose")){
									if(mb==null){
										mb=new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION | SWT.ON_TOP);
										mb.setText(exttxt);
										mb.setMessage(extmes);
										// On this branch only the shell is disposed on OK.
										if(mb.open()==SWT.OK)
											shell.dispose();
										mb=null;}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();}
					}
				});
			}
			shell.addControlListener(new ControlAdapter() {
				public void controlResized(ControlEvent e) {
				// Keeps the browser filling the whole borderless shell after each resize.
				browser.setSize(shell.getSize().x,shell.getSize().y);
				// Keeps the drag handle 195 pixels left of the right edge and 2 pixels from the
				// top.
				mover.setLocation(shell.getSize().x-195, 2);
			}});
			setMiddleShell(shell);
			shell.pack();
			// The splash image is read back so it can be disposed after its shell, since SWT
			// images hold native resources.
			Image splimg=splab.getImage();
			splash.dispose();
			splimg.dispose();
			shell.open();
			// Standard SWT loop: sleeps when no event is pending and exits once a close command or
			// tray exit disposes the shell.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {display.sleep();}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 窗体居中
	 */
	public void setMiddleShell(Shell s) {
		// Centres on the full display bounds. Example: display 1920x1080, shell 430x280, giving
		// (745,400); a shell larger than the display gets a negative position.
		Rectangle shellRect = s.getBounds();
		Rectangle displayRect = display.getBounds();
		int x = (displayRect.width - shellRect.width) / 2;
		int y = (displayRect.height - shellRect.height) / 2;
		s.setLocation(x, y);
	}

	public static void main(String[] args) {
		try {
			// Exactly one argument is passed on trimmed; any other count falls back to "NoClient".
			if(args!=null&&args.length==1){
				new MainShell(args[0].trim());
			}else{
				new MainShell("NoClient");
			}
		} catch (Exception e) {e.printStackTrace();}
	}
}

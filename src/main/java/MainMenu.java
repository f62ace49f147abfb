/*
 * Builds a five-item main menu and a lazily created five-item help submenu, and draws every help
 * page into one shared detail form. commandAction is the listener for all three, so it first works
 * out which one raised the command by comparing the Displayable it receives. Each page method
 * clears the shared form, refills it with strings and optional images, then shows it, so only one
 * page's content exists at any time. The inSubMenu flag lets the form's back command return to the
 * submenu, and previous holds the screen to restore when the menu is left. All navigation goes
 * through DisplayUtil.show.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * 应用主菜单类，负责显示应用的主菜单和处理菜单交互
 */
public class MainMenu extends ListScreen implements CommandListener {
    
    // 返回时要显示的屏幕
    private Displayable previous;
    // 应用主类引用
    private ComomboMidlet midlet;
    // 显示管理器
    private Display display;
    // 详情表单
    private FormScreen detailForm;
    // 子菜单
    private ListScreen subMenu;

    // 不同大小的空间间隔组件
    private Spacer smallSpacer;
    private Spacer mediumSpacer;
    private Spacer largeSpacer;

    // 菜单命令
    private Command backCommand;
    /**
     * Has the CANCEL type and the same priority as backCommand. Every listener branch redirects it
     * to the okCommand2 branch, so it acts on the highlighted item rather than leaving.
     */
    private Command selectCommand;
    
    // 详情表单是否从子菜单打开的标志
    private boolean inSubMenu = false;

    /**
     * 构造函数，初始化主菜单
     * @param midlet 应用主类引用
     */
    public MainMenu(ComomboMidlet midlet) {
        // String 3 is also the detail form's first title in getForm. Every page replaces that
        // title before the form is shown.
        super(Strings.getString(3), Choice.IMPLICIT, AppDisplay.screenStyle); // 创建主菜单列表
        this.midlet = midlet;
        // Cached once here. Every later DisplayUtil.show call in this class uses this display.
        this.display = midlet.getDisplay(); // 获取显示管理器
        
        // 创建不同大小的空间间隔组件
        smallSpacer = new Spacer(200, 5);
        mediumSpacer = new Spacer(200, 8);
        largeSpacer = new Spacer(200, 10);
        
        // 创建菜单命令
        backCommand = new Command(Strings.getString(176), Command.SCREEN, 1); // 返回命令
        // The label comes from string 17. Only the command's identity matters, because
        // commandAction compares by reference.
        selectCommand = new Command(Strings.getString(17), Command.CANCEL, 1); // 选择命令
        
        // 添加菜单项
        append(Strings.getString(81), null, AppDisplay.menuItemStyle);
        // Append order fixes the indexes 0 to 4 that the switch in commandAction uses. Inserting
        // or moving an item here shifts every later case onto the wrong page.
        append(Strings.getString(25), null, AppDisplay.menuItemStyle);
        append(Strings.getString(68), null, AppDisplay.menuItemStyle);
        append(Strings.getString(60), null, AppDisplay.menuItemStyle);
        append(Strings.getString(219), null, AppDisplay.menuItemStyle);
        
        // 添加命令
        addCommand(backCommand); 
        addCommand(selectCommand);
        // The same listener serves this menu, the submenu and the detail form. Each of the latter
        // two also registers this object when it is created.
        setCommandListener(this);
    }

    /**
     * 显示主菜单，并记住返回时要显示的屏幕
     * @param screen 返回时要显示的屏幕
     */
    public void showOverlay(Displayable screen) {
        // Overwritten on every call. Back then returns to this screen, or falls back to the
        // midlet's main form if nothing was remembered.
        previous = screen; // 保存前一个屏幕
        DisplayUtil.show(display, this); // 显示当前屏幕
    }

    /**
     * 处理菜单命令事件
     * @param command 执行的命令
     * @param d 触发命令的可显示对象
     */
    public void commandAction(Command command, Displayable d) {
        // The three branches are exclusive because detailForm and subMenu are separate objects
        // created only by this class. A Displayable that matches none of them is ignored.
        if (d == this) {
            // 在主菜单中处理命令
            if (command == okCommand2) {
                // 根据选中项显示相应屏幕
                switch (getSelectedIndex()) {
                    // An index outside 0 to 4, such as when nothing is selected, matches no case,
                    // so okCommand2 then changes nothing.
                    case 0:
                        showSubMenu();
                        break;
                    case 1:
                        showAccountHelp();
                        break;
                    case 2:
                        showPlatformForm();
                        break;
                    case 3:
                        showOptions();
                        break;
                    case 4:
                        showAbout();
                        break;
                }
            } else if (command == backCommand) {
                // 处理返回命令
                if (previous != null) {
                    DisplayUtil.show(display, previous); // 显示前一个屏幕
                    // Cleared after use, so a later back without a new showOverlay call goes to
                    // the main form instead of a stale screen.
                    previous = null;
                } else {
                    DisplayUtil.show(display, midlet.getMainForm()); // 显示主屏幕
                }
            } else if (command == selectCommand) {
                // 处理选择命令，视为确认命令
                commandAction(okCommand2, d);
            }
        } else if (d == detailForm) {
            // 在详情表单中处理命令
            if (command == backCommand) {
                // Reset before returning, so a page later opened from the main menu goes back to
                // the main menu. Example: submenu, then index 1, sets the flag true; back from
                // that page shows the submenu and sets the flag false.
                if (inSubMenu) {
                    // 如果从子菜单打开，返回子菜单
                    inSubMenu = false;
                    showSubMenu();
                } else {
                    // 否则返回主菜单
                    DisplayUtil.show(display, this);
                }
            }
        } else if (d == subMenu) {
            // 在子菜单中处理命令
            if (command == okCommand2) {
                // Set before the switch, so the flag is already true when the chosen page's form
                // is shown and its back command is pressed.
                inSubMenu = true; // 设置子菜单标志
                switch (subMenu.getSelectedIndex()) {
                    case 0:
                        showQuickGuide();
                        break;
                    case 1:
                        showFaxHelp();
                        break;
                    case 2:
                        showEmailHelp();
                        break;
                    case 3:
                        showOutboxHelp();
                        break;
                    case 4:
                        showGallery();
                        break;
                }
            } else if (command == backCommand) {
                // 返回主菜单
                DisplayUtil.show(display, this);
            } else if (command == selectCommand) {
                // Re-enters once with okCommand2 and the same d, so the okCommand2 branch above
                // runs. It cannot loop, because okCommand2 is not selectCommand.
                commandAction(okCommand2, d);
            }
        }
    }

    /**
     * 显示子菜单
     */
    private void showSubMenu() {
        // Built only on first use and then reused. Items and commands are added only inside this
        // block, so repeat calls never duplicate them.
        if (subMenu == null) {
            // 创建子菜单
            subMenu = new ListScreen(Strings.getString(81), Choice.IMPLICIT, AppDisplay.screenStyle);
            // 添加子菜单项
            subMenu.append(Strings.getString(204), null, AppDisplay.subMenuItemStyle);
            // These five items must stay in the order of cases 0 to 4 in the submenu branch of
            // commandAction.
            subMenu.append(Strings.getString(62), null, AppDisplay.subMenuItemStyle);
            subMenu.append(Strings.getString(153), null, AppDisplay.subMenuItemStyle);
            subMenu.append(Strings.getString(255), null, AppDisplay.subMenuItemStyle);
            subMenu.append(Strings.getString(181), null, AppDisplay.subMenuItemStyle);
            // 添加命令到子菜单
            subMenu.addCommand(selectCommand);
            subMenu.addCommand(backCommand);
            subMenu.setCommandListener(this);
        }
        DisplayUtil.show(display, subMenu);
    }

    /**
     * 显示主菜单第五项对应的页面
     */
    private void showAbout() {
        // The shared form is cleared first. Otherwise the previous page's items would stay above
        // this page's content.
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        formScreen.setTitle(Strings.getString(219)); // 设置标题
        // The spacer object is appended as an item and shared between visits. This works because
        // clear empties the form each time.
        formScreen.append(largeSpacer); // 添加间隔
        formScreen.addText(Strings.getString(209), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(42), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(258), AppDisplay.textStyle);
        
        // 尝试添加Java徽标图像
        try {
            // If the resource is missing, createImage throws IOException. It is caught here, so
            // the page is still shown, just without the picture.
            formScreen.append(new ImageItem("", Image.createImage("/javap.png"), 0, "", AppDisplay.logoStyle));
        } catch (IOException e) {
        }
        
        DisplayUtil.show(display, formScreen);
    }

    /**
     * 显示主菜单第四项对应的页面
     */
    private void showOptions() {
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        formScreen.setTitle(Strings.getString(60)); // 设置标题

        formScreen.addText(Strings.getString(78), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(134), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(51), AppDisplay.secondaryTextStyle);
        formScreen.addText(Strings.getString(32), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(55), AppDisplay.secondaryTextStyle);
        formScreen.addText(Strings.getString(91), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(109), AppDisplay.textStyle);

        DisplayUtil.show(display, formScreen);
    }

    /**
     * 清空并填充平台页面的详情表单
     * @return 填充后的表单
     */
    public FormScreen createPlatformForm() {
        // Public and returns the shared detail form already filled but not shown. Its listener is
        // still this menu, so its back command comes back through commandAction.
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        populatePlatformForm(formScreen); // 填充表单内容
        return formScreen;
    }

    /**
     * 填充平台页面的表单
     * @param formScreen 要填充的表单
     */
    public static void populatePlatformForm(FormScreen formScreen) {
        // Static and append-only, so it can fill any FormScreen. It never clears, so a caller must
        // clear first or the text follows the items already there.
        formScreen.setTitle(Strings.getString(68)); // 设置标题
        formScreen.addText(Strings.getString(98), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(96), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(70), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(202), AppDisplay.textStyle);
        
        // 检查是否是诺基亚N95设备
        String platform = System.getProperty("microedition.platform");
        // Lowercasing first lets the prefix match whatever letter case the device reports. Any
        // platform string starting with it takes the first branch; every other string, or null,
        // takes the else branch.
        if (platform != null && platform.toLowerCase().startsWith("nokian95")) {
            // 添加N95特定内容
            formScreen.addText(Strings.getString(212), AppDisplay.textStyle);
            formScreen.addText(Strings.getString(40), AppDisplay.secondaryTextStyle);
            formScreen.addText(Strings.getString(232), AppDisplay.secondaryTextStyle);
            formScreen.addText(Strings.getString(108), AppDisplay.secondaryTextStyle);
        } else {
            // 其他设备
            formScreen.addText(Strings.getString(56), AppDisplay.textStyle);
            formScreen.addText(Strings.getString(99), AppDisplay.secondaryTextStyle);
            formScreen.addText(Strings.getString(74), AppDisplay.secondaryTextStyle);
            formScreen.addText(Strings.getString(116), AppDisplay.secondaryTextStyle);
        }
        
        // The last two lines are common to both branches. String 109 also ends most of the other
        // pages.
        formScreen.addText(Strings.getString(138), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(109), AppDisplay.textStyle);
    }

    /**
     * 显示主菜单第三项对应的页面
     */
    private void showPlatformForm() {
        // The form returned by createPlatformForm is the same instance getForm hands to every
        // page.
        DisplayUtil.show(display, createPlatformForm());
    }

    /**
     * 显示主菜单第二项对应的页面
     */
    private void showAccountHelp() {
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        formScreen.setTitle(Strings.getString(25)); // 设置标题
        
        formScreen.addText(Strings.getString(177), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(83), AppDisplay.accentTextStyle);
        formScreen.addText(Strings.getString(196), AppDisplay.textStyle);
        // Styles differ line by line, so each text keeps its own style argument when it is
        // reordered.
        formScreen.addText(Strings.getString(193), AppDisplay.highlightTextStyle);
        formScreen.addText(Strings.getString(174), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(199), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(201), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(183), AppDisplay.detailTextStyle);
        formScreen.addText(Strings.getString(188), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(109), AppDisplay.textStyle);

        DisplayUtil.show(display, formScreen);
    }

    /**
     * 显示子菜单第一项对应的页面
     */
    private void showQuickGuide() {
        // Each image load has its own try block, so one missing resource skips only that picture
        // and the rest of the page still builds in order.
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        formScreen.setTitle(Strings.getString(204)); // 设置标题

        formScreen.addText(Strings.getString(254), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(241), AppDisplay.headingStyle);
        formScreen.addText(Strings.getString(243), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(249), AppDisplay.headingStyle);
        // 尝试添加图像
        try {
            formScreen.append(new ImageItem("", Image.createImage("/i1.png"), 0, "", AppDisplay.pictureStyle));
        } catch (IOException e) {
        }
        formScreen.addText(Strings.getString(238), AppDisplay.secondaryTextStyle);
        formScreen.addText(Strings.getString(224), AppDisplay.secondaryTextStyle);
        formScreen.addText(Strings.getString(262), AppDisplay.headingStyle);
        try {
            formScreen.append(new ImageItem("", Image.createImage("/i2.png"), 0, "", AppDisplay.pictureStyle));
        } catch (IOException e) {
        }
        formScreen.addText(Strings.getString(268), AppDisplay.secondaryTextStyle);
        formScreen.addText(Strings.getString(156), AppDisplay.headingStyle);
        formScreen.addText(Strings.getString(131), AppDisplay.headingStyle);
        try {
            formScreen.append(new ImageItem("", Image.createImage("/i3.png"), 0, "", AppDisplay.pictureStyle));
        } catch (IOException e) {}
        formScreen.addText(Strings.getString(75), AppDisplay.secondaryTextStyle);
        formScreen.addText(Strings.getString(125), AppDisplay.headingStyle);
        try {
            formScreen.append(new ImageItem("", Image.createImage("/i4.png"), 0, "", AppDisplay.pictureStyle));
        } catch (IOException e) {}
        formScreen.addText(Strings.getString(71), AppDisplay.secondaryTextStyle);
        formScreen.addText(Strings.getString(82), AppDisplay.secondaryTextStyle);
        formScreen.addText(Strings.getString(109), AppDisplay.textStyle);

        DisplayUtil.show(display, formScreen);
    }

    /**
     * 显示子菜单第二项对应的页面
     */
    private void showFaxHelp() {
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        // String 81 is also the submenu title and the main menu's first item. Four of the
        // submenu's five pages share it as their title; the quick guide page has its own.
        formScreen.setTitle(Strings.getString(81)); // 设置标题

        formScreen.addText(Strings.getString(11), AppDisplay.headingStyle);
        formScreen.addText(Strings.getString(69), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(124), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(77), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(118), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(195), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(76), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(65), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(109), AppDisplay.textStyle);

        DisplayUtil.show(display, formScreen);
    }

    /**
     * 显示子菜单第五项对应的页面
     */
    private void showGallery() {
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        formScreen.setTitle(Strings.getString(81)); // 设置标题

        formScreen.addText(Strings.getString(167), AppDisplay.headingStyle);
        formScreen.addText(Strings.getString(192), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(246), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(225), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(216), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(109), AppDisplay.textStyle);

        DisplayUtil.show(display, formScreen);
    }

    /**
     * 显示子菜单第三项对应的页面
     */
    private void showEmailHelp() {
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        formScreen.setTitle(Strings.getString(81)); // 设置标题

        formScreen.addText(Strings.getString(245), AppDisplay.headingStyle);
        formScreen.addText(Strings.getString(27), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(94), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(115), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(126), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(103), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(31), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(95), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(109), AppDisplay.textStyle);

        DisplayUtil.show(display, formScreen);
    }

    /**
     * 显示子菜单第四项对应的页面
     */
    private void showOutboxHelp() {
        FormScreen formScreen = getForm();
        formScreen.clear(); // 清空表单
        formScreen.setTitle(Strings.getString(81)); // 设置标题

        formScreen.addText(Strings.getString(230), AppDisplay.headingStyle);
        formScreen.addText(Strings.getString(214), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(66), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(200), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(45), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(227), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(190), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(189), AppDisplay.textStyle);
        formScreen.addText(Strings.getString(109), AppDisplay.textStyle);

        DisplayUtil.show(display, formScreen);
    }

    /**
     * 获取详情表单
     * @return 表单屏幕实例
     */
    private FormScreen getForm() {
        // Created once, with its back command and listener attached only here. Because every page
        // reuses this instance, showing any page replaces what was on the form before.
        if (detailForm == null) {
            // The starting title is the main menu's string 3. Every page method calls setTitle
            // before showing the form.
            detailForm = new FormScreen(Strings.getString(3), AppDisplay.screenStyle);
            detailForm.addCommand(backCommand);
            detailForm.setCommandListener(this);
        }
        return detailForm;
    }

}

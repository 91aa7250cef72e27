/*
 * Lists a book's chapters and opens the chosen one on a ShowBookCanvas, whose shortcut keys call
 * back into this MIDlet. Chapters are found by probing /title1.txt, /title2.txt and so on until a
 * resource is missing, and list position i maps to the text /(i+1).txt. The reading settings, the
 * current chapter and the page offset nFlag live in fields here, and each canvas is handed this
 * MIDlet. As a result, a canvas built after a font change or a return from the list starts from
 * the same place. One Timer drives auto page turns, and it is stopped before the list is shown
 * again or the MIDlet ends.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/* *
 * 功能：书籍的 MIDlet：章节列表，打开阅读界面 ShowBookCanvas，响应阅读界面的快捷键
 * 说 明：第N章的标题在/titleN.txt（标题*字数），正文在/N.txt；插图位置在/picK.txt（标题*位置*位置）
 */
public class mybook extends MIDlet implements CommandListener {
  int FontStyle = Font.STYLE_PLAIN; //字体风格
  int FontSize = Font.SIZE_MEDIUM; //字体大小
  int BlackColourRed = 255; //背景颜色：白色
  int BlackColourGreen = 255;
  int BlackColourBlue = 255;
  int TextColourRed = 0; //文字颜色：黑色
  int TextColourGreen = 0;
  int TextColourBlue = 0;
  int ProgressColourRed = 0; //进度条颜色：蓝色
  int ProgressColourGreen = 0;
  int ProgressColourBlue = 255;
  int nBack = 0; //背景图片，0为没有背景图片
  String strProgress = "w"; //进度条方向，"w"横向，"h"纵向
  /**
   * Kept equal to the canvas's WordNum, so it is the offset a returning reader resumes at and the
   * offset a font change rebuilds from.
   */
  int nFlag = 0; //当前页在章节中的位置
  int nwidthNum = 0; //屏幕宽的字数
  int nheightNum = 0; //屏幕高的行数
  String strBookText = ""; //当前页的阅读内容
  List BookList = null; //章节列表
  /**
   * Rebuilt on every chapter selection; it stays empty when no /picK.txt carries the chapter's
   * title.
   */
  int[] PicNum = new int[0]; //当前章节插图的位置
  String strTxtFileName = ""; //当前章节的txt文件名
  long StartTime = 0; //开始阅读的时间
  /**
   * Counts chars of the whole chapter text, and is set only when a different chapter is opened.
   */
  int nWordNum = 0; //当前章节的字数
  ShowBookCanvas BookCanvas = null; //阅读界面
  Timer RepaintTimer = null; //自动翻页的定时器
  Command ExitCommand = new Command("退出", Command.EXIT, 1);

  /* *
   * 功能：启动
   * 说 明：首次启动时建立章节列表并显示
   */
  protected void startApp() {
    // Runs only once, so a later resume after pauseApp keeps the list and the reading start time.
    if (BookList == null) {
      StartTime = System.currentTimeMillis();
      BookList = new List("证明与算法", List.IMPLICIT);
      // Probing stops at the first missing number, so a gap in the numbering ends the list.
      for (int i = 1; getClass().getResourceAsStream("/title" + i + ".txt") != null; i++) {
        BookList.append(GetBookTitle(loadText("/title" + i + ".txt"), "*"), null);
      }
      BookList.addCommand(ExitCommand);
      BookList.setCommandListener(this);
      Display.getDisplay(this).setCurrent(BookList);
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    Stoprepaintcan();
  }

  /* *
   * 功能：列表的命令：选择章节或退出
   */
  public void commandAction(Command c, Displayable d) {
    if (c == ExitCommand) {
      destroyApp(true);
      notifyDestroyed();
    } else if (c == List.SELECT_COMMAND) {
      String strUrl = "/" + (BookList.getSelectedIndex() + 1) + ".txt";
      String strTitle = BookList.getString(BookList.getSelectedIndex()).trim();
      // 插图位置：标题与本章相同的/picK.txt中，标题后每个'*'之后的数
      PicNum = new int[0];
      // When several /picK.txt files match, the last one read decides PicNum.
      for (int i = 1; getClass().getResourceAsStream("/pic" + i + ".txt") != null; i++) {
        String strPic = loadText("/pic" + i + ".txt");
        if (GetBookTitle(strPic, "*").equals(strTitle)) {
          int count = 0;
          // For "Title*120*450" this counts 2 stars; the loop below then parses 120 (between the
          // stars) and 450 (up to the end of the text).
          for (int k = strPic.indexOf('*'); k >= 0; k = strPic.indexOf('*', k + 1)) {
            count++;
          }
          PicNum = new int[count];
          int k = strPic.indexOf('*');
          for (int j = 0; j < count; j++) {
            int next = strPic.indexOf('*', k + 1);
            PicNum[j] = Integer.parseInt(strPic.substring(k + 1, next < 0 ? strPic.length() : next).trim());
            k = next;
          }
        }
      }
      if (strUrl.equals(strTxtFileName)) { //返回前阅读的章节，从原来的位置继续
        ShowBook(new ShowBookCanvas(this, strTxtFileName, nFlag));
      } else {
        strTxtFileName = strUrl;
        // nWordNum is refreshed only here, so reopening the same chapter keeps its earlier value.
        nWordNum = loadText(strTxtFileName).length();
        ShowBook(new ShowBookCanvas(this, strTxtFileName));
      }
    }
  }

  /* *
   * 功能：显示阅读界面
   */
  void ShowBook(ShowBookCanvas canvas) {
    BookCanvas = canvas;
    Display.getDisplay(this).setCurrent(BookCanvas);
  }

  /* *
   * 功能：读取整个资源文件
   * 说 明：以UTF-8读取，适用于中文
   * @return 返回字符串
   */
  public String loadText(String url) {
    StringBuffer sb = new StringBuffer();
    try {
      BufferedInputStreamReader reader = new BufferedInputStreamReader(getClass().getResourceAsStream(url), "UTF-8");
      // Reading stops at the first '\0', which readChar returns once the stream is exhausted; an
      // IOException ends reading quietly and keeps what was read so far.
      for (char ch = reader.readChar(); ch != '\0'; ch = reader.readChar()) {
        sb.append(ch);
      }
      reader.close();
    } catch (IOException e) {}
    return sb.toString();
  }

  /* *
   * 功能：取标题
   * @return 返回text中sep之前的部分，去掉首尾空白；没有sep时返回全部
   */
  public String GetBookTitle(String text, String sep) {
    int index = text.indexOf(sep);
    return (index < 0 ? text : text.substring(0, index)).trim();
  }

  /* *
   * 功能：当前章节的字数
   */
  public int GetWordNum() {
    return nWordNum;
  }

  /* *
   * 功能：快捷键1，开始自动翻页
   */
  public void HotKeyNum1() {
    Stoprepaintcan();
    RepaintTimer = new Timer();
    // Cancelling first keeps a single timer running; the first turn comes 3 s after the key and
    // then every 3 s, on the Timer's own thread.
    RepaintTimer.schedule(new TimerTask() {
      public void run() {
        BookCanvas.RepaintBook();
      }
    }, 3000, 3000);
  }

  /* *
   * 功能：停止自动翻页
   */
  public void Stoprepaintcan() {
    if (RepaintTimer != null) {
      RepaintTimer.cancel();
      // Clearing the field makes a second stop, such as destroyApp after the pound key, do
      // nothing.
      RepaintTimer = null;
    }
  }

  /* *
   * 功能：快捷键#，返回章节列表
   */
  public void ReturnMainList() {
    Stoprepaintcan();
    Display.getDisplay(this).setCurrent(BookList);
  }

  /* *
   * 功能：快捷键3，换背景图片
   */
  public void HotKeyNum3() {
    // Cycles through 0 to 5, where 0 means no picture and the step after 5 wraps back to 0.
    nBack = (nBack + 1) % 6;
    BookCanvas.repaint();
  }

  /* *
   * 功能：快捷键4，换字体大小，从当前位置重新排版
   */
  public void HotKeyNum4() {
    if (FontSize == Font.SIZE_SMALL) {
      FontSize = Font.SIZE_MEDIUM;
    } else if (FontSize == Font.SIZE_MEDIUM) {
      FontSize = Font.SIZE_LARGE;
    } else {
      FontSize = Font.SIZE_SMALL;
    }
    // This argument order picks a different constructor from the resume call in commandAction; the
    // old canvas is dropped, and a new one is built from nFlag in the new size.
    ShowBook(new ShowBookCanvas(this, nFlag, strTxtFileName));
  }

  /* *
   * 功能：快捷键6，进度条在横向和纵向之间切换
   */
  public void HotKeyNum6() {
    // Any value other than "w" flips to "w".
    strProgress = strProgress.equals("w") ? "h" : "w";
    BookCanvas.repaint();
  }
}

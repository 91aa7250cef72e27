/*
 * Shows a UTF-8 text resource page by page on a MIDP canvas, with a tiled background, a
 * reading-progress bar and pictures tied to character positions. WordNum counts the characters
 * before the current page, and each page move copies it into mainList.nFlag. strBookText holds the
 * raw page text, line breaks included, so its length is how far the page reaches. Key and pointer
 * handlers change WordNum, set a PaintOk mode and call repaint; paint then either lays out fresh
 * lines from the shared reader bisr or redraws strBookText. bisr is opened lazily by loadChar and
 * reopened from the start whenever the position must jump.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShowBookCanvas extends Canvas {
  public int width = 0;
  int height = 0;
  Font afont; //字体
  String strRes; //返回字符串
  int nwidthNum; //屏幕宽有width/charWidth个字;
  int nheightNum; //屏幕高有height/lineHeight行字;
  int nFlag = 0;
  int strSearchFlag = 0;
  mybook mainList = null; // 声明 mybook 类的对象
  /**
   * Values 2 and 3, set by the constructors and by LEFT, make paint reopen the file and skip to
   * nFlag or WordNum; after laying out a page paint sets it to 0, so later repaints only redraw
   * strBookText.
   */
  public int PaintOk = 0; // 判断是否重画字符0：不重画1：重画
  BufferedInputStreamReader bisr = null; //声明 BufferedInputStreamReader 的对象
  InputStream in = null; // 声明InputStream 的对象

  String strUrl = "";
  /**
   * Characters of the file before the first one shown.
   */
  int WordNum = 0; //阅读字数
  int BookTextLength = 0;
  int UpFlag = 0;
  int UpFlag2 = 0;
  String strSYText = "";
  String strBookText = ""; //当前页面的阅读内容
  String strText = "";
  String strOldText = "";
  int nArray = 0;
  /**
   * Picture found during layout; while it is set and PaintOk is nonzero, paint draws it, shifted
   * by newX/newY, in place of text.
   */
  Image bimage = null;
  int newX = 0; //图片移动横坐标
  int newY = 0; //图片移动纵坐标
  int stepX = 0; //移动图片步幅
  int stepY = 0;
  int picFlag = 0; //picFlag为1则说明图片显示可以移动
  int PicWordFlag = 0;
  //移动位置
  public void steppingXY(int x, int y) {
    // Offsets grow without bound; paint applies them through g.translate when it draws bimage.
    newX += x;
    newY += y;

  }
  /* *
   * 功能：下翻页时的页面重画
   * 说 明：将书籍文字每一行的内容显示到屏幕上。
   */
  public void RepaintBook() {
    //退回阅读模式，发现阅读的非图片时，要抹掉图片
    if (picFlag == 1) {
      bimage = null;
      picFlag = 0;
    }
    // A picture found but not yet shown keeps WordNum in place so the next paint shows it; a
    // picture already shown was cleared above, and the page under it is counted now.
    if (bimage == null) {
      WordNum += strBookText.length();
      mainList.nFlag = WordNum;
    }
    // Mode 1 makes paint read on from where bisr stopped, just past the page last laid out.
    PaintOk = 1;
    repaint();

  }
  /* *
   * 功能：读取下一个字符
   * 说 明：以UTF-8读取，适用于中文
   * @return 返回字符
   */
  protected char loadChar(String url) {
    // Opens the stream and reader only when none is open, so each call continues through the file
    // and url is ignored after the first; a read error returns '\0', which callers treat as end of
    // text.
    char ch = 'g';
    if (in == null) {
      in = getClass().getResourceAsStream(url);
    }
    if (bisr == null) {
      try {
        bisr = new BufferedInputStreamReader(in, "UTF-8");
      } catch (UnsupportedEncodingException e) {}
    }
    try {
      ch = bisr.readChar();
    } catch (IOException e) {
      ch = '\0';
    }

    return ch;
  }

  /* *
   * 功能：定位到位置取字符串
   * 说 明：以UTF-8读取，适用于中文
   * @return 返回字符串
   */
  protected String loadText(String url, int start, int end) {
    // Always rereads from the file start; start 0 acts like 1, and bisr is left just after
    // character end. An EOFException, as when the file has fewer than start characters, yields an
    // empty string.
    if (in != null) {
      try { in.close(); } catch (IOException e) {}
      in = null;
    }
    if (bisr != null) {
      bisr = null;
    }
    in = getClass().getResourceAsStream(url);
    try {
      bisr = new BufferedInputStreamReader(in, "UTF-8");
    } catch (UnsupportedEncodingException e) {}
    String str = "";
    try {
      str = bisr.readText(start, end);
    } catch (IOException e) {}
    return str;
  }
  
  /* 
   * 功能：构造函数：ShowBookCanvas
   * @param list为mybook对象，
   * @param strBookUrl为txt文件名（需要阅读的txt文件）
   */
  public ShowBookCanvas(mybook list, String strBookUrl) {
    width = getWidth();
    height = getHeight();
    strUrl = strBookUrl;
    mainList = list;
    afont = Font.getFont(Font.FACE_PROPORTIONAL, mainList.FontStyle, mainList.FontSize);
    // nwidthNum estimates characters per line from the width of 'k'; nwidthNum times nheightNum is
    // used elsewhere as the most characters a page can hold.
    int charWidth = afont.charWidth('k');
    int lineHeight = afont.getHeight();
    nwidthNum = width / charWidth;
    nheightNum = height / lineHeight;
    PaintOk = 1;
    WordNum = 0;
    mainList.nFlag = WordNum;
    mainList.nwidthNum = nwidthNum;
    mainList.nheightNum = nheightNum;
    // Picture pan steps are one sixth of the screen in each direction.
    stepX = width / 6;
    stepY = height / 6;

  }

  /* *
   * 功能：构造函数
   * @param str为文件名
   * @param strFlag为开始阅读的位置
   * @param list 传递mybook 的值
   */
  public ShowBookCanvas(mybook list, String str, int strFlag) {
    // Mode 2 makes the first paint reopen the file and skip strFlag characters, kept in nFlag.
    width = getWidth();
    height = getHeight();
    strUrl = str;
    mainList = list;
    afont = Font.getFont(Font.FACE_PROPORTIONAL, mainList.FontStyle, mainList.FontSize);
    int charWidth = afont.charWidth('k');
    int lineHeight = afont.getHeight();
    nwidthNum = width / charWidth;
    nheightNum = height / lineHeight;
    PaintOk = 2;
    nFlag = strFlag;
    WordNum = nFlag;
    mainList.nFlag = WordNum;
    mainList.nwidthNum = nwidthNum;
    mainList.nheightNum = nheightNum;
    stepX = width / 6;
    stepY = height / 6;

  }
  
  /* 
   * 功能：构造起函数
   * @param str为文件名
   * @param Flag为阅读字数
   * @param list 传递给mybook 对象
   */
  public ShowBookCanvas(mybook list, int Flag, String str) {
    width = getWidth();
    height = getHeight();
    strUrl = str;
    mainList = list;
    afont = Font.getFont(Font.FACE_PROPORTIONAL, mainList.FontStyle, mainList.FontSize);
    int charWidth = afont.charWidth('k');
    int lineHeight = afont.getHeight();
    nwidthNum = width / charWidth;
    nheightNum = height / lineHeight;

    // Starts ten characters before Flag, clamped at 0: Flag 7 starts at 0 and Flag 250 at 240;
    // mode 3 then skips WordNum characters on the first paint.
    if (Flag - 10 <= 0) {
      WordNum = 0;

    } else {
      WordNum = Flag - 10;
    }
    mainList.nFlag = WordNum;
    mainList.nwidthNum = nwidthNum;
    mainList.nheightNum = nheightNum;
    PaintOk = 3;
    stepX = width / 6;
    stepY = height / 6;

  }

  /* *
   * 功能：novel页面画图
   * @param g 图形对象
   */
  public void paint(Graphics g) {
    // Size is reread on each paint, and the line and row counts are recomputed below and copied to
    // mainList.
    width = getWidth();
    height = getHeight();
    g.setColor(mainList.BlackColourRed, mainList.BlackColourGreen, mainList.BlackColourBlue);
    g.fillRect(0, 0, width, height);

    g.setColor(mainList.TextColourRed, mainList.TextColourGreen, mainList.TextColourBlue);
    afont = Font.getFont(Font.FACE_PROPORTIONAL, mainList.FontStyle, mainList.FontSize);

    /**图片输出*/
    Image aimage = null;

    int jWidth = 0, jHeight = 0;
    // nBack 1 to 4 pick fixed images and higher values pick select(nBack-4).png, so nBack 6 loads
    // /select2.png; it is tiled from the top left until both loops pass the screen edge.
    if (mainList.nBack != 0) {
      try {
        if (mainList.nBack == 1) {
          aimage = Image.createImage("/wenxin.png");
        } else if (mainList.nBack == 2) {
          aimage = Image.createImage("/tianlan.png");
        } else if (mainList.nBack == 3) {
          aimage = Image.createImage("/diqiu.png");
        } else if (mainList.nBack == 4) {
          aimage = Image.createImage("/meinv.png");
        } else {
          aimage = Image.createImage("/select" + (mainList.nBack - 4) + ".png");
        }
      } catch (IOException e) {}
      int imageWidth = aimage.getWidth();
      int imageHeight = aimage.getHeight();
      while (jHeight <= height) {
        jWidth = 0;
        while (jWidth <= width) {
          g.drawImage(aimage, jWidth, jHeight, Graphics.TOP | Graphics.LEFT);
          jWidth = jWidth + imageWidth;
        }
        jHeight = jHeight + imageHeight;
      }

    }
    /**图片显示完*/

    /**显示图片开始*/
    if (PaintOk != 0) {
      // Showing a picture returns before any text work, leaving PaintOk and the reader unchanged,
      // and sets picFlag so the next move clears it and keys 7 and 5 can pan it.
      if (bimage != null) {
        g.translate(newX, newY);
        g.drawImage(bimage, 0, 0, Graphics.TOP | Graphics.LEFT);
        picFlag = 1;
        return;
      }
    }
    /**显示图片结束*/

    int charWidth = afont.charWidth('k');
    int lineHeight = afont.getHeight();
    nwidthNum = width / charWidth;
    nheightNum = height / lineHeight;
    mainList.nwidthNum = nwidthNum;
    mainList.nheightNum = nheightNum;
    g.setFont(afont);

    /**PaintOk为2或3时重新打开文件并跳到阅读位置*/
    if (PaintOk != 1) {
      // Modes 2 and 3 drop the reader, reopen the resource and skip characters (Reader.skip counts
      // characters, not bytes), so layout starts at that position.
      if (PaintOk == 2) {
        if (in != null) {
          try { in.close(); } catch (IOException e) {}
          in = null;
        }
        if (bisr != null) {
          bisr = null;
        }
        in = getClass().getResourceAsStream(strUrl);
        try {
          bisr = new BufferedInputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        try {
          bisr.skip(nFlag);
        } catch (IOException e) {}
        mainList.nwidthNum = nwidthNum;
        mainList.nheightNum = nheightNum;
      } else if (PaintOk == 3) {
        if (in != null) {
          try { in.close(); } catch (IOException e) {}
          in = null;
        }
        if (bisr != null) {
          bisr = null;
        }
        in = getClass().getResourceAsStream(strUrl);
        try {
          bisr = new BufferedInputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        try {
          bisr.skip(WordNum);
        } catch (IOException e) {}
        mainList.nwidthNum = nwidthNum;
        mainList.nheightNum = nheightNum;

      }

    }

    int i = 0;
    if (PaintOk != 0) { // 首次打开或者上、下翻阅
      strBookText = "";
      int bookPos=0;//当前读取到的位置
      // Each line reads until end of text, a '\n', or a summed width reaching the screen width
      // less one '高'; the character that crosses the limit stays on the line.
      for (i = 0; i <= nheightNum - 1; i++) {
        int nchar = 0;
        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();//被忽略的换行符一并写入
        while (true) { //读取一行
          char ch = loadChar(strUrl);
          if (ch == '\0') { //到最后没有字了
            break;
          }
          // sb2 keeps every character read, '\r' and '\n' included, so strBookText.length() equals
          // the characters consumed and WordNum stays aligned with file positions; "ab\r\n" draws
          // "ab" but adds 4.
          sb2.append(ch);//接收被忽略后的换行符
         
          nchar += afont.charWidth(ch);
          if (ch == '\n') {
            break;
          }
          if(ch!='\r'&&ch!='\n'){//显示时将换行符去掉
          sb.append(ch);}
          if (nchar >= (width - afont.charWidth('高'))) { //每一行留出一个汉字的宽度
            break;
          }
        }
        strBookText=strBookText+sb2.toString();
       
        g.drawString(sb.toString(), 1, i * lineHeight, Graphics.TOP | Graphics.LEFT);
        // File position just after this line, matched against picture positions below.
        bookPos = mainList.nFlag + strBookText.length();
        int picIndex = 0;
        // Each existing /picN.txt, N from 1, whose title as mainList.GetBookTitle reads it with
        // "*" equals the selected list entry turns on a search of mainList.PicNum.
        for (int picFileIndex = 1; this.getClass().getResourceAsStream("/pic"
            + picFileIndex + ".txt") != null; picFileIndex++) { //循环语句读出pic*.txt
          if (mainList.GetBookTitle(mainList.loadText("/pic" + picFileIndex + ".txt"),
                  "*").
              equals(mainList.BookList.getString(mainList.BookList.getSelectedIndex()).
              trim())) {
            for (picIndex = 0; picIndex < mainList.PicNum.length; picIndex++){
              
              // Index i matches when bookPos is at least PicNum[i] and less than PicNum[i] plus
              // the drawn line's length: PicNum[0] 100 and a 20-character line ending at 110 loads
              // /1.png. A match or a failed load ends that file's search.
              if (bookPos >= mainList.PicNum[picIndex] &&
                  bookPos <mainList.PicNum[picIndex] + sb.toString().length()) {
                try {
                  bimage = Image.createImage("/" + (picIndex + 1) + ".png");
                  break;
                } catch (IOException e) {
                  break;
                }
              }
            }
          }
        }
      }

      PaintOk = 0;

      mainList.strBookText = strBookText; //保存当前页的阅读的全文
      g.setColor(mainList.ProgressColourRed, mainList.ProgressColourGreen,
                 mainList.ProgressColourBlue); // 设定阅读进度条颜色
      System.gc();
      /*** 画阅读进度条 ***/
      if (mainList.strProgress.equals("w")) { //横向进度条
        int progressPos=0; // 设定阅读进度下标
        // Total characters divided by width gives characters per pixel, at least 1. For example,
        // 24000 / 240 = 100, so 5000 characters read draws 50 pixels. The bar stays empty until
        // one pixel's worth has been read.
        if(WordNum+strBookText.length()>=mainList.GetWordNum()/width){
          progressPos=(WordNum+strBookText.length())/Math.max(1, mainList.GetWordNum()/width);
        }
        g.fillRect(0, height - 2, progressPos, height - 1); // 画出阅读进度条
      } else {
        int progressPos=0; // 设定阅读进度下标
        // The vertical bar is scaled the same way against screen height and runs down the right
        // edge.
        if(WordNum+strBookText.length()>=mainList.GetWordNum()/height){
        progressPos=(WordNum+strBookText.length())/Math.max(1, mainList.GetWordNum()/height);
        }
        g.fillRect(width - 3, 0, width, progressPos); // 画出阅读进度条
      }

    }else { //重画当前页面已有的内容

      String strTemp = strBookText;
      // Re-splits strBookText with the layout rule: a '\n' or the crossing character ends a line
      // and is drawn with it; a remainder with no break is drawn whole and empties strTemp.
      for (i = 0; i <= nheightNum - 1; i++) {
        int nchar = 0;
        int charIndex = 0;
        for (charIndex = 0; charIndex < strTemp.length(); charIndex++) {
          char ch = strTemp.charAt(charIndex);
          nchar += afont.charWidth(ch);
          if (ch == '\n') {
            charIndex += 1;
            break;
          }
          if (nchar >=width-afont.charWidth('高')) { //每一行留出一个汉字的宽度
            charIndex += 1;
            break;
          }
        }
        g.drawString(strTemp.substring(0, charIndex), 1, i * lineHeight,
                     Graphics.TOP | Graphics.LEFT);
        strTemp = strTemp.substring(charIndex, strTemp.length());
      }
      g.setColor(mainList.ProgressColourRed, mainList.ProgressColourGreen,
                 mainList.ProgressColourBlue); // 设定阅读进度条颜色
      System.gc();
      /*** 画阅读进度条 ***/
      if (mainList.strProgress.equals("w")) { //横向进度条
        int progressPos=0; // 设定阅读进度下标
        if(WordNum+strBookText.length()>=mainList.GetWordNum()/width){
          progressPos=(WordNum+strBookText.length())/Math.max(1, mainList.GetWordNum()/width);
        }
        g.fillRect(0, height - 2, progressPos, height - 1);
      } else {
        int progressPos=0; // 设定阅读进度下标
        if(WordNum+strBookText.length()>=mainList.GetWordNum()/height){
        progressPos=(WordNum+strBookText.length())/Math.max(1, mainList.GetWordNum()/height);
        }
        g.fillRect(width - 3, 0, width, progressPos); // 画出阅读进度条
      }
    }

  }

  /* *
   * 功能：捕捉触摸屏事件
   * @param x,y 代表屏幕坐标
   */
  protected void pointerPressed(int x, int y) {

    // The lower half pages forward like DOWN and the upper half pages back like UP; a press
    // exactly at height/2 does nothing.
    if (y > height / 2) { //下半部分触摸屏效果与按下方向键的效果一样
      if (picFlag == 1) {
        bimage = null;
        picFlag = 0;
      }
      //退回阅读模式，发现阅读的非图片时，要抹掉图片
      if (bimage == null) {
        WordNum += strBookText.length();
        mainList.nFlag = WordNum;
      }
      PaintOk = 1;
      repaint();
    } else if (y < height / 2) { //上半部分触摸屏效果与按上方向键的效果一样
      if (WordNum <= 0) { //第一页时停留在本页
        return;
      }
      //退回阅读模式，发现阅读的非图片时，要抹掉图片
      if (picFlag == 1) {
        bimage = null;
        picFlag = 0;
      }

      if (in != null) {
        try { in.close(); } catch (IOException e) {}
        in = null;
      }
      if (bisr != null) {
        bisr = null;
      }
      try {
        in = getClass().getResourceAsStream(strUrl);
        bisr = new BufferedInputStreamReader(in, "UTF-8");
      } catch (UnsupportedEncodingException e) {}
      try {
        // Rereads up to one page's capacity ending at WordNum: with capacity 200 and WordNum 500
        // it skips 300 and reads characters 301 to 500, with WordNum 150 it reads the first 150.
        // bisr ends where the new page ends, so a later DOWN reads on from there.
        if (WordNum - nwidthNum * nheightNum <= 0) {
          bisr.skip(0);
          strRes = bisr.readText(0, WordNum);
        } else {
          bisr.skip(WordNum - nwidthNum * nheightNum);
          strRes = bisr.readText(0, nwidthNum * nheightNum);
        }
        PaintOk = 0;
      } catch (IOException e) {}
      int lineCount = 0;
      int nchar = 0;
      // Walking back, a line is counted at each '\n' or when the summed width reaches the screen
      // width; the page starts where nheightNum - 1 lines are counted, else all of strRes is the
      // page, and WordNum drops by its length.
      for (int k = strRes.length() - 1; k >= 0; k--) {
        char ch = strRes.charAt(k);
        nchar += afont.charWidth(ch);
        if (nchar >= width || ch == '\n') {
          lineCount += 1;
          nchar = 0;
        }
        if (lineCount == nheightNum - 1) {
          strBookText = strRes.substring(k, strRes.length());
          PaintOk = 0;
          WordNum -= strBookText.length();
          mainList.nFlag = WordNum;
          repaint();
          return;
        }
      }
      strBookText = strRes;

      PaintOk = 0;
      WordNum -= strBookText.length();
      mainList.nFlag = WordNum;
      repaint();
      System.gc();

    }

  }
  /* *
   * 功能：key按键事件
   * @param keycode是按键的值
   */
  protected void keyPressed(int keycode) {
    // Star swaps in a status page of time, chapter title from /title plus strTxtFileName without
    // its first character, characters read and minutes since StartTime; each '\n' starts a line.
    // It does not return, so the key also reaches getGameAction.
    if (keycode == Canvas.KEY_STAR) {
      strOldText = strBookText;
      Calendar calendar = Calendar.getInstance();
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH) + 1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int min = calendar.get(Calendar.MINUTE);

      strBookText = "  当前时间：" + year + "年" + month + "月" + day + "日" + hour + "时" + min + "分";
      strBookText += "  \n\r当前章节名字和字数：" + mainList.loadText("/title" + mainList.strTxtFileName.substring(1, mainList.strTxtFileName.length())); //显示当前章节字数和名字
      strBookText += "   \n\r已经阅读字数：" + mainList.nFlag; //显示当前阅读字数
      strBookText +=
          "   \n\r你已经阅读了" + ( (System.currentTimeMillis() - mainList.StartTime) / (1000 * 60)) +
          "分钟"; //显示当前阅读时间
      PaintOk = 0;
      repaint();
    }

    // Keys 1, 3, 4, 6 and # are handed to mainList and end handling here.
    if (keycode == Canvas.KEY_NUM1) {
      mainList.HotKeyNum1();
      return;
    }
    if (keycode == Canvas.KEY_NUM3) {
      mainList.HotKeyNum3();
      return;

    }
    if (keycode == Canvas.KEY_NUM4) {
      mainList.HotKeyNum4();
      return;

    }
    if (keycode == Canvas.KEY_NUM6) {
      mainList.HotKeyNum6();
      return;
    }

    if (keycode == Canvas.KEY_POUND) { //快捷键返回主列表
      mainList.ReturnMainList();
      return;
    }
    // 9 and 0 pan even when no picture is shown, 7 and 5 only while one is; 5 returns at once,
    // while 9, 0 and 7 go on to the game-action switch.
    if (keycode == Canvas.KEY_NUM9) { // 9向上移动屏幕
      steppingXY(0, stepY);
      repaint();
    }
    if (keycode == Canvas.KEY_NUM0) { // 0向下移动屏幕
      steppingXY(0, -stepY);
      repaint();
    }

    if (keycode == Canvas.KEY_NUM7 && picFlag == 1) { // 7向左移动屏幕
      steppingXY( -stepX, 0);
      repaint();
    }

    if (keycode == Canvas.KEY_NUM5 && picFlag == 1) { // 5向右移动屏幕
      steppingXY(stepX, 0);
      repaint();
      return;
    }

    int GameAction = getGameAction(keycode);
    switch (GameAction) {
      case Canvas.UP: {
        // Same page-back steps as the upper-half touch in pointerPressed.
        if (WordNum <= 0) { //第一页时停留在本页
          break;
        }
        //退回阅读模式，发现阅读的非图片时，要抹掉图片
        if (picFlag == 1) {
          bimage = null;
          picFlag = 0;
        }
        if (in != null) {
          try { in.close(); } catch (IOException e) {}
          in = null;
        }
        if (bisr != null) {
          bisr = null;
        }
        try {
          in = getClass().getResourceAsStream(strUrl);
          bisr = new BufferedInputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        try {
          if (WordNum - nwidthNum * nheightNum <= 0) {
            bisr.skip(0);
            strRes = bisr.readText(0, WordNum);
          } else {
            bisr.skip(WordNum - nwidthNum * nheightNum);
            strRes = bisr.readText(0, nwidthNum * nheightNum);
          }
          PaintOk = 0;
        } catch (IOException e) {}
        int lineCount = 0;
        int nchar = 0;
        for (int k = strRes.length() - 1; k >= 0; k--) {
          char ch = strRes.charAt(k);
          nchar += afont.charWidth(ch);
          if (nchar >= width || ch == '\n') {
            lineCount += 1;
            nchar = 0;
          }
          if (lineCount == nheightNum - 1) {
            strBookText = strRes.substring(k, strRes.length());
            PaintOk = 0;
            WordNum -= strBookText.length();
            mainList.nFlag = WordNum;
            repaint();
            return;
          }
        }
        strBookText = strRes;

        PaintOk = 0;
        WordNum -= strBookText.length();
        mainList.nFlag = WordNum;
        repaint();

        System.gc();
        break;

      }

      case Canvas.LEFT: {
        if (WordNum <= 0) { //第一页时不动
          break;
        }
        //退回阅读模式，抹掉图片，重新排版时再找图片
        bimage = null;
        picFlag = 0;

        // The page starts again at most one line's width before WordNum, just after a '\n' where
        // there is one, and is laid out from there (PaintOk 3).
        strRes = loadText(strUrl, WordNum - nwidthNum + 1, WordNum);
        // With 20 characters and a '\n' at index 14, k stops at 15 and WordNum drops by 5; with no
        // '\n' and narrow characters k reaches 0 and it drops by 20.
        int k = strRes.length() - 1;
        int nchar = 0;
        while (k > 0 && strRes.charAt(k - 1) != '\n') {
          nchar += afont.charWidth(strRes.charAt(k - 1));
          if (nchar >= width - afont.charWidth('高')) {
            break;
          }
          k--;
        }
        WordNum -= strRes.length() - k;
        mainList.nFlag = WordNum;
        PaintOk = 3;
        repaint();
        break;

      }
      case Canvas.RIGHT: {
        // Scrolling forward drops the first displayed line, split by the same rule paint uses, and
        // appends one new line from the open reader. WordNum grows by the dropped length.
        String strTemp = strBookText;

        int nchar = 0;
        int charIndex = 0;
        for (charIndex = 0; charIndex < strTemp.length(); charIndex++) {
          char ch = strTemp.charAt(charIndex);
          nchar += afont.charWidth(ch);
          if (ch == '\n') {
            charIndex += 1;
            break;
          }
          if (nchar >= width - afont.charWidth('高')) {
            charIndex += 1;
            break;
          }
        }
        strBookText = strBookText.substring(charIndex, strBookText.length());

        StringBuffer sb3 = new StringBuffer(); //读取一行的字符串
        nchar = 0;

        // The new line continues from where bisr stopped after the last layout; here the width
        // test runs before the '\n' test, and the breaking character is kept.
        char ch = loadChar(strUrl);
        while (true) {
          if (ch == '\0') {
            break;
          }
          sb3.append(ch);

          nchar += afont.charWidth(ch);
          if (nchar >= width - afont.charWidth('高')) {
            break;
          }
          if (ch == '\n') {
            break;
          }
          ch = loadChar(strUrl);
        }
        strBookText = strBookText + sb3.toString();
        mainList.strBookText = strBookText;
        // Adding the dropped length keeps WordNum at the new first line; an empty strBookText
        // gives charIndex 0 and no move.
        WordNum += charIndex;
        mainList.nFlag = WordNum;

        PaintOk = 0;

        repaint();
        break;
      }
      case Canvas.DOWN: {
        //退回阅读模式，发现阅读的非图片时，要抹掉图片
        if (picFlag == 1) {
          bimage = null;
          picFlag = 0;
        }

        // Same forward step as RepaintBook: a pending picture is shown before the page is counted.
        if (bimage == null) {
          WordNum += strBookText.length();
          mainList.nFlag = WordNum;

        }
        //下翻页时候
        PaintOk = 1;
        repaint();
        System.gc();
        break;
      }

      case Canvas.FIRE: {
        mainList.Stoprepaintcan();
        break;
      }
      default:
        break;

    }
  }

  /**
   * Ends the star-key status display, putting back the saved page and redrawing it without
   * reading.
   */
  public void keyReleased(int keyCode) {
    if (keyCode == Canvas.KEY_STAR) {
      strBookText = strOldText;
      PaintOk = 0;
      repaint();
    }
  }

}

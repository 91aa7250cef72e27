/*
 * Wraps an InputStreamReader with reads counted by character position for a paged text view.
 * readChar returns '\0' at end of input, readText keeps the characters numbered start to end
 * (counting from 1), and readNextText returns up to end characters. readText and readNextText
 * first use a character held in next, which readNextText fills when it reads past a '\r'.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class BufferedInputStreamReader extends InputStreamReader {

  private final static char NEW_LINE_CHAR0 = '\r';
  private final static char NEW_LINE_CHAR1 = '\n';
  
  /**
   * Holds one character read ahead, or -1 when none is waiting.
   */
  private int next = -1;



  public BufferedInputStreamReader(InputStream in)
  {
    super(in);
    
  }

  public BufferedInputStreamReader(InputStream in, String enc) throws UnsupportedEncodingException
  {
    super(in, enc);
  }

	//读取一个字符，到末尾时返回'\0'
	public char readChar() throws IOException {
		char ch;
		int n = read();
		if(n!=-1){
			ch = (char) n;
		}
		else{
			ch = '\0';
		}
		return ch;
	}
  
  //读取text，输入，从第start个字符到第end个字符，输出String
  public String readText(int start, int end) throws IOException{
	int n;
	StringBuffer strLine = new StringBuffer();
	n = 0;
	while (true) {
	  n++;
	  int c;
	  if (next<0) {
		c = read();
		// End of input before any character was kept throws EOFException, so an end below 1 reads
		// to the end of input and then throws.
		if(c<0&&strLine.length()<1) {
		  throw new EOFException();
		}
	  }else {
		c = next;
		next = -1;
	  }
	  
	  if(c>=0) { 
		if (n>=start&&n<=end) {
		  strLine.append((char)c);
		}
		if (n==end) {
		  break;
		}
	  }else {
		break;
	  }
	}
	return strLine.toString();

  }
  
  
  //读取下一个text，输入，读取不超过end个字符
  public String readNextText(int end) throws IOException{
	int n;
	StringBuffer strLine = new StringBuffer();
	n = 0;
	while ( true) {
	  n++;
	  int c;
	  if(next<0) {
		c = read();
	    if(c<0&&strLine.length()<1) {
		  return "" ;
	    }
	  }else {
		c = next;
		next = -1;
	  }
	  if(c>=0) {  
		if(c==NEW_LINE_CHAR0) {
		  next = read();
		  if(next<0&&strLine.length()<1) {
			return String.valueOf((char)c);
		  }
		}
		if(n<=end) { 
		  strLine.append((char)c);
		}
		if (n==end) {
		  break;
		}
	  }else {
		break;
	  }
	}
	return strLine.toString();
   }
}

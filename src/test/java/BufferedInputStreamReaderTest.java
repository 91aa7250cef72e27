/*
 * Pins down what BufferedInputStreamReader returns for UTF-8 input from a ByteArrayInputStream:
 * readText for two argument pairs, readChar char by char with '\0' after the last char, and
 * readNextText with a limit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class BufferedInputStreamReaderTest {

  static BufferedInputStreamReader reader(String text) throws Exception {
    return new BufferedInputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
  }

  @Test
  public void readTextAndReadCharAnswerTheStreamAsItStands() throws Exception {
    assertEquals("证明", reader("证明与算法").readText(0, 2));
    assertEquals("与算", reader("证明与算法").readText(3, 4));
    BufferedInputStreamReader reader = reader("a\r\n证");
    assertEquals('a', reader.readChar());
    assertEquals('\r', reader.readChar());
    assertEquals('\n', reader.readChar());
    assertEquals('证', reader.readChar());
    assertEquals('\0', reader.readChar());
  }

  @Test
  public void readNextTextKeepsEachLineBreakOnce() throws Exception {
    assertEquals("a\r\nb", reader("a\r\nb").readNextText(10));
    BufferedInputStreamReader reader = reader("a\r\nb");
    // A \r\n split by the 2-char limit comes out as "a\r" and then "\nb", with neither char lost
    // or repeated; an exhausted reader gives an empty string.
    assertEquals("a\r", reader.readNextText(2));
    assertEquals("\nb", reader.readNextText(2));
    assertEquals("", reader.readNextText(2));
  }
}

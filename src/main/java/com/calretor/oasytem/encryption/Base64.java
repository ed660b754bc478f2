/*
 * Converts between bytes and chars one for one by plain casting. The file overloads pass the
 * result of Base64Helper.readBytes to the byte overload. Despite the class name, neither encode
 * nor decode applies any Base64 mapping. The alphabet and codes tables form a value-to-character
 * table and its inverse, built once in the static block. main runs encode, decode and Base64Helper
 * on sample strings and prints the results.
 */
package com.calretor.oasytem.encryption;

import java.io.File;

public class Base64
{

    /**
     * 此字符数组的索引对应为码值，值对应为BASE64码对应的字符.
     */
    private static char[] alphabet = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=" .toCharArray();

    /**
     * 此数组的索引为字节码值，值为对应的BASE64码.
     */
    private static byte[] codes = new byte[256];

    //初始化待编码的数组，将无用的索引位设为-1.
    static
    {
        //填充-1
        for (int index = 0; index < 256; index++)
        {
            // Every slot starts at -1, so any index not filled below, including '=' at 61, keeps
            // -1.
            codes[index] = -1;
        }

        for (int index = 65; index <= 90; index++)
        {
            // This makes codes the inverse of alphabet: codes[67] ('C') is 67 - 65 = 2, and
            // alphabet[2] is 'C'.
            codes[index] = (byte)(index - 65);//填充65~90,码值为字母表A~Z，码值分别是0~25
        }

        for (int index = 97; index <= 122; index++)
        {
            // For the last letter, 'z' at 122 gives 122 + 26 - 97 = 51, the slot just before the
            // digits begin.
            codes[index] = (byte)(index + 26 - 97);//填充97~122,码值为字母表a~z，码值分别是26~51
        }

        for (int index = 48; index <= 57; index++)
        {
            // '9' at 57 gives 61. Together with '+' and '/' below, this fills values 0 to 63
            // exactly once.
            codes[index] = (byte)(index + 52 - 48);//填充48~57,码值为字符0~9，码值分别为52~61
        }

        // Char 43 is '+' and char 47 is '/', matching alphabet[62] and alphabet[63]. alphabet[64]
        // is '=', which gets no code here.
        codes[43] = 62; //填充"+"对应的码值
        codes[47] = 63; //填充"/"对应的码值

    }

    /**
     * 读取文件内容并转换为字符数组.
     * 
     * @param file 要读取的文件
     * @return 转换后的结果，文件不存在时为null
     */
    public static char[] encode(File file)
    {
        // When the file is absent this prints a fixed message to standard error and returns null
        // instead of throwing, so callers must check for null.
        if (!file.exists())
        {
            System.err.println("\u00a5\u00cc\u0152\u00db:\u0152\u0192\u00ba\u02db\u2264\u00aa\u00a5\u00ca\u2018\u2044\u00a3\u00b0");
            return null;
        }
        else
        {
            //将文件解析为字节数组，再进行转换
            return encode(Base64Helper.readBytes(file));
        }
    }

    /**
     * 读取指定文件名的文件内容并转换为字符数组.
     * 
     * @param fileName 要读取的文件名
     * @return 转换后的结果，文件不存在时为null
     */
    public static char[] encode(String fileName)
    {
        // A relative name is resolved against the process working directory, as java.io.File does.
        File input = new File(fileName);
        if (!input.exists())
        {
            System.err.println("\u00a5\u00cc\u0152\u00db:\u0152\u0192\u00ba\u02db\u00b0\u221e" + fileName
                    + "\u00b0\u00b1\u2264\u00aa\u00a5\u00ca\u2018\u2044\u00a3\u00b0");
            return null;
        }
        else
        {
            //将文件解析为字节数组，再进行转换
            return encode(Base64Helper.readBytes(input));
        }
    }
    
    /**
     * 将字节数组逐个转换为字符数组（未做BASE64编码）.<BR>
     * @param data 传入的字节数组
     * @return 转换后的字符数组
     */
    public static char[] encode(byte[] data)
    {
        char[] out = new char[data.length];
        
        for (int i = 0; i < out.length; i ++)
        {
            out[i] = (char)data[i];      
        }
        return out;
    }
    /**
     * 将字符数组逐个转换为字节数组（未做BASE64解码）.
     * @param data 传入的字符数组
     * @return 转换后的字节数组
     */
    public static byte[] decode(char[] data)
    {
        byte[] out = new byte[data.length]; 
        
        for (int i = 0; i < data.length; i++)
        {
            out[i] = (byte)data[i];
        }
        return out;
    }
     

    public static void main(String[] args) {
        String s = "abc";
    	System.out.println("Base64\u00b1\u2021\u00ac\u00ce\u00ab\u221e:" + s);
        // With an ASCII-compatible default charset, "abc" gives bytes 97, 98 and 99, which encode
        // turns back into 'a', 'b' and 'c', so out prints the same text.
        String out = new String(encode(s.getBytes()));
        System.out.println("Base64\u00b1\u2021\u00ac\u00ce\u222b\u00db:" + out);
        
        
        s = "08O7p8P7u/LV38Pcwuuz9rTto6zH69bYytQ=";

		// decode takes char[], so the string is copied out first; getChars(0, length, data, 0)
		// fills the whole array.
		char data[] = new char[s.length()];
		s.getChars( 0, s.length(), data, 0 );
        // 将字节类型的数据转化为String类型
        String s1 = new String(decode(data));
        System.out.println("Base64\u03a9\u201a\u00ac\u00ce\u222b\u00db:" + s1);



		 // Passes s1, which was built by the char-to-byte cast, through Base64Helper's encode and
		 // then its decode, printing each result.
		 String s11 = Base64Helper.encode(s1);
		 System.out.println("aString:"+s11);
		 System.out.println("bString:"+Base64Helper.decode(s11));



		String test = "dsafafafsafasfhasfjkaskfjhafdjkahfjkashfdkjasfhkasjhfkjasfhkajhfkjafhjkafhjkasdfhjksafhjksafhjksahfjkshakjfhaskjdfaskfaskfhsakfhaskjfhskjafhjksahfjkashfkjsafhjksafhjaksfhjkasfhjkdasfhahfasjkfhajkfhajksfhjksahfjksahfkasjhfkjsafhjaksdfhaskjfhkasjdfhkjsajfhkasjfhsakjfhdjkshfkashfkdjshfjkashfdjksafhjkashfjksahfkjahfdkjsahfkjashfksajfhdaskjfdhdaskjfhkjsafhdskajfhakjshdfkjsafhdskjahfkjdsafhkjasfhaksjdfhadskjfhaksjdhfkasdfhkjasfhakdsfhkasjfhkjsahfjksafhkjsafhjksafjkasdfhjksfhahdfasfhkshfkdashfdkashfkjafjhdsajkfhkjdsafhkdsajfhkjadshfkjasfkjsadfhasdkjfhaskfhaskdfhdsjakfhkasjfhkjdsafhdasjkfhdsajkfhjkasdfhkajsdfhsdkajfhkdsjafhaksjfhkjdsahfkjsadfahd";
		// encode gives one char per byte, and this ASCII text gives one byte per char, so the two
		// printed lengths are equal.
		System.out.println("test = "+test.length());
		System.out.println("base64 = "+new String(encode(test.getBytes())).length());
    }

}

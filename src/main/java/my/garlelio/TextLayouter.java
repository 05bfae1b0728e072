/*
 * Lays out the lines of a DocumentSource into display lines no wider than maxWidth. Each result
 * goes into three parallel caches indexed together: the source line number, a flag marking a hard
 * cut made without a break character, and the line's text. setup fixes the source, paint and
 * measuring mode, and setSize fixes the view geometry and the image reader. readAll then streams
 * every source line through layoutParagraph, which measures with one of three fit routines and
 * backs up to a break character when a line overflows. Lines starting with BookReader.markerChar
 * become one entry per page of a scaled image, and obtain hands out one shared instance that is
 * reused only when marked pooled.
 */
package my.garlelio;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import my.garlelio.FlagCache;
import my.garlelio.IntCache;
import my.garlelio.TextCache;

public class TextLayouter {

    /**
     * Each laid-out line adds exactly one entry to each cache, so one index reads the same line in
     * all three.
     */
    private IntCache numCache = new IntCache(10000);
    private TextCache textCache = new TextCache(10000);
    private FlagCache flagCache = new FlagCache(10000);
    boolean pooled;

    int viewWidth, viewHeight;
    int offset, position;
    boolean breakAnywhere;
    boolean wrapped = false;
    int maxWidth;
    int lineHeight, minHeight;
    void setSize(int viewWidth, int viewHeight, int minHeight, int lineHeight){
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.minHeight = minHeight;
        this.lineHeight = lineHeight;
        // Depends on source, so setup must come before setSize for image lines to be recognised.
        // Otherwise imageSource is null and marker lines are laid out as text.
        imageSource = source instanceof BookReader ? (BookReader) source : null;
    }
    /**
     * Images wider than the view are first scaled to its width. For example, 1200x900 in a
     * 600-wide view gives a height of 450. With minHeight 100 and lineHeight 40, that is 11 full
     * lines plus a 10-pixel remainder, so 12 pages.
     */
    int countPages(int imageWidth,int imageHeight){
        int pages;
        if(imageWidth>viewWidth) {
            imageHeight = imageHeight * viewWidth / imageWidth;
        }
        if(imageHeight<=minHeight) return 1;
        pages=imageHeight/lineHeight;
        if(imageHeight-lineHeight*pages>0) pages++;
        return pages;
    }

    private static TextLayouter instance;

    TextLayouter() {
    }

    /**
     * Reuses the shared instance only when its pooled flag is set, clearing the flag; otherwise a
     * new instance replaces it. A reused instance keeps its caches unless clearCaches is called.
     */
    static TextLayouter obtain(){
        if(instance==null||!instance.pooled) {
            instance = new TextLayouter();
        }
        else{
            instance.pooled = false;
        }
        return instance;
    }
    DocumentSource source;
    File file;
    BookReader imageSource;
    Paint paint;

    int textLength, lastLength;
    int measureMode;
    Integer cachedWidth;
    int runWidth;

    // character widths in hundredths of a pixel
    @SuppressLint("UseSparseArrays")
    SparseArray<Integer> widthCache=new SparseArray<>();
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    void clearCaches(){
        numCache.reset(10000);
        textCache.reset(10000);
        flagCache.reset(10000);
        widthCache.clear();
    }
    boolean hasCachedFlag(int index){
        return flagCache.has(index);
    }
    String getText(int index){
        return textCache.get(index);
    }
    int getNumber(int index){
        return numCache.get(index);
    }
    int spacing;
    void setup(DocumentSource source, Paint paint, int measureMode, int spacing, int maxWidth, boolean breakAnywhere) {
        this.source=source;
        // the file laid out; its name titles the page list
        this.file = new File(source.getPath() != null ? source.getPath() : source.getName());
        this.paint=paint;
        this.measureMode=measureMode;
        this.spacing=spacing;
        // Modes other than 2 add up character widths in hundredths of a pixel, so the limit is
        // scaled to match. Mode 2 passes it straight to Paint.breakText in pixels.
        this.maxWidth= measureMode !=2 ?maxWidth*100:maxWidth;
        this.breakAnywhere=breakAnywhere;
    }

    int lineCount;

    /**
     * Each source line is laid out under the line number the source reports, and the source is
     * closed even when reading fails.
     */
    void readAll()throws IOException {
        source.init();
        try {
            for(String line;(line=source.readLine())!=null;) {
                layoutParagraph(line, source.getLineNumber());
            }
            lineCount=source.getLineNumber()+1;
        } finally {
            source.close();
        }
    }

    char prevChar;
    float [] widthOut =new float[1];
    /**
     * Sets textLength because the fit routines loop up to that field. They stop once maxWidth is
     * passed, so for wider strings the result is the width only up to where fitting stopped.
     */
    int measureWidth(String s){
        textLength=s.length();
        if(measureMode ==1) {
            fitCjkChars(paint, s,0);
            return runWidth/100;
        }if(measureMode ==2) {
            fitBreakText(paint, s,0);
            return runWidth;
        }{
            fitAsciiChars(paint, s,0);
            return runWidth / 100;
        }
    }

    char [] charBuf=new char[1];
    char currentChar;

    private int fitCjkChars(Paint p, String s, int startOffset){
        runWidth =0;
        for(position =startOffset;position<textLength;position++){
            currentChar=s.charAt(position);
            // ASCII, special spaces and general punctuation are measured; other characters take the fixed spacing width
            if((currentChar >= 0 && currentChar <128)||currentChar =='\u00A0'|| currentChar=='\u2002'
                    || currentChar=='\u2003'|| currentChar=='\u2009'||(currentChar >'\u2000'&& currentChar <'\u206F')){
                if((cachedWidth =widthCache.get(currentChar))==null){
                    charBuf[0]=currentChar;
                    // Widths stay cached per character until clearCaches, so they keep the paint
                    // they were first measured with.
                    widthCache.put(currentChar, cachedWidth =(int) (p.measureText(charBuf, 0, 1) * 100));
                }
                runWidth += cachedWidth;
            }else {
                // spacing is added unscaled, so it counts in the same hundredths as runWidth.
                runWidth += spacing;
            }
            // Returns how many characters from startOffset fit: the overflowing one is excluded,
            // an exact fit is included. With maxWidth 30000 and 1300 per character, the 24th
            // character reaches 31200 and 23 is returned. At 1250 each, the 24th lands on exactly
            // 30000 and 24 is returned.
            if(runWidth >maxWidth){
                return position -startOffset;
            }
            else if(runWidth ==maxWidth){
                return position -startOffset+1;
            }
        }
        return textLength-startOffset;
    }

    char charValue;
    private int fitAsciiChars(Paint p, String s, int startOffset){
        runWidth =0;
        for(position =startOffset;position<textLength;position++){
            charValue=s.charAt(position);
            if((cachedWidth =widthCache.get(charValue))==null){
                charBuf[0]=charValue;
                widthCache.put(charValue, cachedWidth =(int) (p.measureText(charBuf, 0, 1) * 100));
            }
            runWidth += cachedWidth;
            if(runWidth >maxWidth){
                return position -startOffset;
            }
            else if(runWidth ==maxWidth){
                return position -startOffset +1;
            }
        }
        return textLength-startOffset;
    }

    private int fitBreakText(Paint p,String s,int start) {
        // Measures forward from start to textLength; widthOut receives the measured width in
        // pixels.
        int count = p.breakText(s, start, textLength, true, maxWidth, widthOut);
        runWidth =(int) widthOut[0];
        return count;
    }

    private void layoutParagraph(String s, int lineNum){
        offset =0;
        lastLength =textLength=s.length();
        while (true){
            lastLength = measureMode ==1?fitCjkChars(paint, s, offset):measureMode ==2?fitBreakText(paint, s, offset):fitAsciiChars(paint, s,offset);
            // The rest of the line fits, so it becomes the final entry; an empty line gives one
            // empty entry. The marker test looks at the first character of the whole line, not at
            // offset.
            if(lastLength ==textLength- offset){
                if(lastLength >0 && s.charAt(0)==BookReader.markerChar && imageSource!=null ){
                    addImageLines(s, lineNum);
                }
                else {
                    numCache.add(lineNum);
                    flagCache.add(false);
                    if(offset==0){
                        textCache.add(s);
                    }else {
                        textCache.add(s.substring(offset, textLength));
                    }
                }
                return;
            }else {
                wrapped =false;
                if(!breakAnywhere) {
                    // scan back for a position where the line may be broken
                    position = lastLength +offset-1;
                    while (position >= offset) {
                        prevChar =s.charAt(position);
                        if ((prevChar ==' ' || prevChar =='\t') ||
                                ((prevChar =='.' || prevChar ==',' || prevChar ==':' || prevChar ==';') && !(position -1>= offset && Character.isDigit(s.charAt(position -1))) && !(position +1<= textLength-1 && Character.isDigit(s.charAt(position +1)))) ||
                                ((prevChar =='/' || prevChar =='-') && !(position +1<= textLength-1 && Character.isDigit(s.charAt(position +1)))) ||
                                (measureMode !=2 && (prevChar >= 0x2E80 && AppUtils.isCjkChar(prevChar, true)) && (position +1<= textLength-1 && AppUtils.isCjkChar(s.charAt(position +1), false))) ||
                                prevChar =='\u00A0'|| prevChar=='\u2002'|| prevChar=='\u2003'|| prevChar=='\u2009' ) {
                            numCache.add(lineNum);
                            flagCache.add(false);
                            textCache.add(s.substring(offset, position + 1));
                            offset = position + 1;
                            wrapped =true;
                            break;
                        }
                        position--;
                    }
                }
                if(!wrapped){
                    // A forced cut takes at least one character, so a single character wider than
                    // maxWidth still advances offset and the loop ends.
                    if(lastLength==0) lastLength=1;
                    numCache.add(lineNum);
                    flagCache.add(true);
                    textCache.add(s.substring(offset, offset+ lastLength));
                    offset +=lastLength;
                }
            }
        }
    }

    private void addImageLines(String s,int lineNum){
        // Only the image bounds are decoded. The text after the marker must parse as an integer,
        // or a NumberFormatException propagates.
        decodeOptions.inJustDecodeBounds=true;
        InputStream in = imageSource.openImage(Integer.parseInt(s.substring(1)));
        // A missing or undecodable image still yields one entry, suffixed with three zeros.
        if(in==null) {
            numCache.add(lineNum);
            flagCache.add(false);
            textCache.add(s + " 0 0 0");
            return;
        }
        try {
            BitmapFactory.decodeStream(in,null,decodeOptions);
        } finally {
            try { in.close(); } catch (IOException ignored) { }
        }
        if(decodeOptions.outWidth<=0 || decodeOptions.outHeight<=0){
            numCache.add(lineNum);
            flagCache.add(false);
            textCache.add(s + " 0 0 0");
            return;
        }
        int sizeRatio=0;
        // For example, 2000x1000 in an 800x1200 view gives round(2.5)=3 and round(0.83)=1, so the
        // ratio is 3 and the size 666x333.
        if(decodeOptions.outWidth>viewWidth || decodeOptions.outHeight>viewHeight){
            sizeRatio=Math.max(Math.round(decodeOptions.outWidth*1.0f/viewWidth),
                    Math.round(decodeOptions.outHeight*1.0f/ viewHeight));
        }else {
            sizeRatio = 1;
        }
        int w=decodeOptions.outWidth;
        int h=decodeOptions.outHeight;
        if(sizeRatio>1) {
            w /= sizeRatio;
            h /= sizeRatio;
        }
        else if(w<viewWidth/3 && h<viewHeight/3){
            w*=3;
            h*=3;
        }
        else if(w<viewWidth/2 && h<viewHeight/2){
            w*=2;
            h*=2;
        }
        int pages=countPages(w, h);
        for(int i=0;i<pages;i++){
            numCache.add(lineNum);
            flagCache.add(false);
            // Each page gets one entry: the marker line plus the ratio, the page count and the
            // page index.
            textCache.add(s+" "+sizeRatio+" "+pages+" "+i);
        }
    }

    /**
     * Returns the first prefix length, counting from 1, whose measured width reaches viewWidth
     * minus padding, or the full length if none does. Each step remeasures from index 0 with the
     * paint set by setup.
     */
    int findBreakIndex(String s, float viewWidth, float padding){
        int length=s.length();
        float targetWidth=viewWidth-padding;
        for(int i=1;i<length;i++) {
            if(paint.measureText(s,0, i)>=targetWidth) return i;
        }
        return length;
    }

    /**
     * Equals the number of laid-out lines, since every entry adds to numCache.
     */
    int cacheSize(){
        return numCache.size();
    }
}

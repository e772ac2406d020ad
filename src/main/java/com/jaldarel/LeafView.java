package com.jaldarel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/*
 * 通过Canvas画飘落的叶子
 */
public class LeafView extends View {

    public static final float	v0	= 0.7f;
    public static final float	v1	= 1.0f;
    public static final float	v2	= 1.3f;

    public static final int	BIG		= 55;
    public static final int	MIDDLE	= 45;
    public static final int	LITTLE	= 35;

    volatile boolean	isRunning;
    volatile boolean	isDrawing;
    Bitmap[]			leafPic;

    Random				rand	= new Random();
    Paint				mPaint;
    LeafFactory			mLeafFactory;
    List<Leaf>			leaves	= new ArrayList<Leaf>();

    public LeafView(Context context, String sdcardPath) {
        super(context);
        // The three scaled copies keep the source's aspect ratio; the source is recycled once they
        // exist, unless a copy is the source itself (createBitmap returns it at a scale of exactly 1).
        // With no readable picture there are no copies, and onDraw starts no leaves.
        Bitmap bitmap = BitmapFactory.decodeFile(sdcardPath);
        leafPic = new Bitmap[3];
        if (bitmap == null) {
            return;
        }
        leafPic[0] = scaleTo(bitmap, 80);
        leafPic[1] = scaleTo(bitmap, 64);
        leafPic[2] = scaleTo(bitmap, 48);
        if (leafPic[0] != bitmap && leafPic[1] != bitmap && leafPic[2] != bitmap) {
            bitmap.recycle();
        }
        mLeafFactory = new LeafFactory();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    private Bitmap scaleTo(Bitmap source, int width) {
        Matrix matrix = new Matrix();
        float scale = (width * 1.0f) / source.getWidth();
        // 沿着X、Y轴缩放
        matrix.postScale(scale, scale);
        // 创建长宽符合期待的新Bitmap
        Bitmap newBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return newBitmap;
    }

    private void drawLeaf(Leaf leaf, Canvas canvas) {
        Matrix matrix = new Matrix();
        matrix.postRotate(-leaf.rotateAngle);
        matrix.postTranslate(leaf.x, leaf.y);
        // size picks the bitmap: 0 is 80 px wide, 1 is 64 px, 2 is 48 px. The rotation is about
        // the bitmap's top-left corner, before it is moved to (x, y).
        canvas.drawBitmap(leafPic[leaf.size], matrix, mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first draw with a picture starts the update thread, and only one is started while
        // isRunning stays true. Leaves are drawn and dropped while the thread cannot change them.
        if (!isRunning && leafPic[0] != null) {
            isRunning = true;
            new Thread(new RunThread()).start();

        }
        isDrawing = true;
        canvas.drawARGB(0, 0xe1, 0xe1, 0xe1);
        synchronized (leaves) {
            for (int i = 0; i < leaves.size(); i++) {
                drawLeaf(leaves.get(i), canvas);
            }
            clearLeaves();
        }
        isDrawing = false;
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the update thread; a later draw starts it again.
        isRunning = false;
        super.onDetachedFromWindow();
    }

    private void clearLeaves() {
        Iterator<Leaf> iterator = leaves.iterator();
        while (iterator.hasNext()) {
            Leaf leaf = iterator.next();
            // Leaves are dropped once wholly 20 px past the bottom or either side edge, so a leaf
            // that has only partly left the screen is still drawn. (x, y) is the top-left corner.
            if (leaf.y > getHeight() + 20 || leaf.x + leafPic[leaf.size].getWidth() < -20 || leaf.x > getWidth() + 20) {
                iterator.remove();
            }
        }
    }

    class RunThread implements Runnable {

        long	lastTime;

        @Override
        public void run() {
            while (isRunning) {
                sleep(10);
                while (isDrawing) {
                    sleep(10);
                }
                refresh();
            }
        }

        private void refresh() {
            synchronized (leaves) {
                for (int i = 0; i < leaves.size(); i++) {
                    Leaf leaf = leaves.get(i);
                    calculateY(leaf);
                    calculateX(leaf);
                    calculateRotate(leaf);
                }
                addLeaf();
            }
            postInvalidate();
        }

        private void addLeaf() {
            // At least 1500 ms apart, one to three new leaves are added. lastTime starts at 0, so
            // the first pass always adds leaves.
            if (System.currentTimeMillis() - lastTime >= 1500) {
                int count = rand.nextInt(3) + 1;
                for (int i = 0; i < count; i++) {
                    leaves.add(mLeafFactory.generateLeaf());
                }
                lastTime = System.currentTimeMillis();
            }
        }

        /**
         * Vertical pixels per update: smaller leaves fall faster. Size 0 gets 0.7, 1 gets 1.0,
         * anything else 1.3.
         */
        private float getLeafV(Leaf leaf) {
            float v = 0.0f;
            switch (leaf.size) {
                case 0:
                    v = v0;
                    break;
                case 1:
                    v = v1;
                    break;
                default:
                    v = v2;
                    break;
            }
            return v;
        }

        private void calculateY(Leaf leaf) {
            // 根据时间改变位移
            leaf.y += getLeafV(leaf);
        }

        private void calculateX(Leaf leaf) {
            // x swings around startX along a sine of the distance fallen. One full swing takes v0
            // * 2 * height pixels of fall, since angularSpeed is 2π over that. A negative
            // amplitude mirrors the swing.
            leaf.x = leaf.startX + (float) (leaf.amplitude * Math.sin((leaf.y - leaf.startY) * leaf.angularSpeed));
        }

        private void calculateRotate(Leaf leaf) {
            // The angle only decreases below, so this reset fires only if the angle is above 360.
            if (leaf.rotateAngle > 360) {
                leaf.rotateAngle = 0;
            }

            // Spreads startRotateAngle over the frames a leaf needs to fall from startY to the
            // bottom. For example, with height 1000, startY 80, size 1 (speed 1.0) and
            // startRotateAngle 45, time is 920 frames and each frame turns the leaf 45/920
            // degrees.
            float length = getHeight() - leaf.startY;
            float time = length / getLeafV(leaf);

            leaf.rotateAngle -= leaf.startRotateAngle / time;
        }

        private void sleep(int ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class LeafFactory {

        public Leaf generateLeaf() {
            // 随机生成一片叶子
            Leaf leaf = new Leaf();
            leaf.size = rand.nextInt(3);
            leaf.startRotateAngle = leaf.rotateAngle = rand.nextInt(90);
            // 振幅为屏幕宽度内的随机数
            leaf.amplitude = rand.nextInt(getWidth()) - getWidth() / 2;
            // 随机生成一个初速度 会影响叶子向两边漂移的快慢
            int v0 = rand.nextInt(3) + 1;
            // 角速度
            leaf.angularSpeed = (float) ((2 * Math.PI) / (v0 * 2 * getHeight()));
            // 起始位置
            leaf.startX = rand.nextInt(getWidth());
            leaf.x = leaf.startX;

            leaf.startY = (int) (getHeight() * 0.08f);
            leaf.y = leaf.startY;
            return leaf;
        }

    }

    class Leaf {
        int		size;			// 范围0-2
        int		amplitude;		// 振幅
        float	x;				// 水平坐标位置
        float	y;				// 竖直坐标位置
        float	startX;			// 开始的水平坐标位置
        float	startY;			// 开始的竖直坐标位置
        float	angularSpeed;	// 角速度
        float	rotateAngle;	// 旋转角度
        float	startRotateAngle;	// 开始的角度
    }
}

/*
 * Scans the system hosts file through root shell commands and rewrites it without any line that
 * contains one fixed host name, reporting progress in a text view. onStart posts a single job to a
 * shared single-thread executor. That job uses RootCommand to open the file's permissions and
 * remount /system read-write, reads the file line by line, rewrites it only when a match was
 * found, and finally restores mode 644 and a read-only mount. Progress text builds up in one
 * StringBuffer, and each snapshot goes to show for display.
 */
package com.velrafen.org;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VelraFenActivity extends Activity {
	// 一次只运行一个检查
	static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);


	}
	
	@Override
	protected void onStart() {
		super.onStart();
		StringBuffer sbtext = new StringBuffer("");
		final TextView text = (TextView) findViewById(R.id.text);
		sbtext.append("获取root权限...\r\n");
		// onStart runs on the main thread, so the view can be set directly here, unlike inside the
		// job.
		text.setText(sbtext.toString());
		// su 可能等待用户授权，不在主线程运行
		WORKER.execute(() -> {
			boolean haspatch = false;
			// 给权限
			// 给apk 644权限
			String apkRoot ="chmod 644 " + getPackageCodePath(); 
			// Each RootCommand starts its own su process, so the commands share no shell state
			// such as the working directory.
			RootCommand(apkRoot); 
			// 重新挂载/dev/block/mtdblock3
			RootCommand("mount   -o  remount,rw  /dev/block/mtdblock3  /system");
			// 给hosts 777权限
			String cmd ="chmod 777 "+ File.separator + "system" + File.separator + "etc" + File.separator + "hosts"; 
			RootCommand(cmd); 
			File file = new File( "/system/etc/hosts");	
			sbtext.append("获取文件...\r\n");
			show(text, sbtext.toString());
			try {
				if (file.canRead() && file.canWrite()){
					sbtext.append("获取root权限成功...\r\n");
				} else {
					sbtext.append("获取root权限失败 无法读写文件...\r\n");
					// Dividing by zero throws ArithmeticException, which jumps to the catch block
					// while the finally block still restores permissions.
					int a = 3 / 0; //抛出异常 
				}
				sbtext.append("开始检查...\r\n");
				show(text, sbtext.toString());
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader reader = new BufferedReader(isr);
				String valueString = null;
				StringBuffer content = new StringBuffer();
				while ((valueString = reader.readLine()) != null) {
					//发现被篡改的部分
					if (valueString.contains("s.click.taobao.com")) {
						sbtext.append("发现随手优惠被劫持...\r\n");
						show(text, sbtext.toString());
						sbtext.append(valueString + "\r\n");
						show(text, sbtext.toString());
						haspatch = true;			
					} else {
						// Only lines without s.click.taobao.com are kept, each ended with \n, so
						// every matching line is dropped.
						content.append(valueString + "\n");
					}
				}
				//一切完成 就关闭IO
				fis.close();
				isr.close();
				reader.close();
				// With no match the file is left untouched, so its original line endings survive.
				if (haspatch) {
					//用新内容 覆盖 原来的hosts
					BufferedWriter out = new BufferedWriter(new FileWriter(file, false));
					out.write(content.toString());
					out.close();
					sbtext.append("补丁写入完毕...\r\n");
					show(text, sbtext.toString());
					sbtext.append("现在您可以正常使用随手优惠了如果使用该补丁造成了其他未知问题 请在随手优惠QQ群寻求帮助\r\n");
					show(text, sbtext.toString());
					sbtext.append("如果您的手机发生过无法使用随手优惠的情况，强烈建议您保留该补丁 在无法使用的时候运行一次即可\r\n");
					show(text, sbtext.toString());
				} else {
					sbtext.append("检测完毕 没有发现随手优惠被劫持 如果无法使用 请致电我们的工作人员...\r\n");
					show(text, sbtext.toString());
				}
			}
			catch(Exception e){
				sbtext.append("运行失败,该补丁需要root权限\r\n");
				show(text, sbtext.toString());
			} finally {
				//恢复原来权限 
				String lastCmd ="chmod 644 "+ File.separator + "system" + File.separator + "etc" + File.separator + "hosts"; 
				// This runs whether the check succeeded or failed.
				RootCommand(lastCmd); 
				// 重新挂载为只读
				RootCommand("mount   -o  remount,ro  /dev/block/mtdblock3  /system");
			}
		});
	}
	
	// 在主线程显示进度
	private void show(TextView text, String s) {
		// The lambda captures the finished String, so the UI thread never reads the shared buffer.
		runOnUiThread(() -> text.setText(s));
	}
	
	/**
	 * Returns false only when an exception is thrown; a command that fails inside the shell still
	 * returns true, and callers ignore the result.
	 */
	public static boolean RootCommand(String command) 
	{ 
		Process process = null; 
		DataOutputStream os = null; 
		boolean isExecuteSuccess = true;
		try 
		{ 
			process = Runtime.getRuntime().exec("su"); 
			os = new DataOutputStream(process.getOutputStream()); 
			os.writeBytes(command + "\n"); 
			// Writing exit makes the su shell end, so waitFor can return.
			os.writeBytes("exit\n"); 
			os.flush(); 
			process.waitFor(); 
		} 
		catch (Exception e) { 
			Log.d("*** DEBUG ***", "ROOT REE" + e.getMessage()); 
			isExecuteSuccess = false;
		} finally { 
			try { 
				if (os != null) { 
					os.close(); 
				} 
				process.destroy(); 
			} catch (Exception e) { 
			} 
		} 
		return isExecuteSuccess; 
	} 
}

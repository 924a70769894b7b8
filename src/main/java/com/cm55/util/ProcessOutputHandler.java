/*
 * Drains a child process's standard output and standard error on background tasks submitted to
 * TaskExecutor. Each line, without its terminator, is passed to onOutputLine or onErrorLine. Both
 * pumps start reading inside the constructor, so the callbacks may run on pump threads before the
 * subclass constructor has finished. flush waits until both pumps have read to the end of their
 * streams, then closes both streams and drops the pumps.
 */
package com.cm55.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * プロセス出力ハンドラー。
 * プロセスの標準出力と標準エラーを別々のスレッドで読み取り、
 * それぞれ一行ごとに呼び出す。
 */

public abstract class ProcessOutputHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ProcessOutputHandler.class);

  private Process process;

  private StreamPump errorPump;
  private StreamPump outputPump;

  public ProcessOutputHandler(Process process) {

    this.process = process;

    errorPump = new StreamPump(process.getErrorStream()) {
      protected void output(String line) {
        onErrorLine(line);
      }
    };

    outputPump = new StreamPump(process.getInputStream()) {
      protected void output(String line) {
        onOutputLine(line);
      }
    };
  }

  /**
   * ストリームをスレッド動作で読み取り、一行ずつ出力する。
   */
  private static abstract class StreamPump {

    private InputStream in;

    private Future<?> task;

    private StreamPump(final InputStream in) {
      this.in = in;

      // The task loops until readLine returns null at end of stream. An IOException ends the task
      // silently.
      task = TaskExecutor.submit(new Runnable() {
        @Override
        public void run() {
          String line;
          try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            while (true) {
              line = reader.readLine();
              if (line == null)
                return;
              // Each stream calls back on its own task, so error and output callbacks can run at
              // the same time. CapturingProcessOutput synchronizes its callbacks for this reason.
              output(line);
            }
          } catch (IOException ex) {
            // 読み取り中の例外は無視する
          }
        }
      });
    }

    protected abstract void output(String line);

    void close() {
      // 読み取りタスクの終了を待つ
      try {
        task.get();
      } catch (InterruptedException | ExecutionException ex) {
      }
      try {
        in.close();
      } catch (IOException ex) {
        // クローズ時の例外は無視する
      }
    }
  }

  /**
   * プロセスからの読み取りストリームをクローズする。
   */
  public void flush() {
    // The null checks make a second flush do nothing.
    if (errorPump != null) {
      errorPump.close();
      errorPump = null;
    }
    if (outputPump != null) {
      outputPump.close();
      outputPump = null;
    }
  }

  /**
   * プロセスの標準エラーから読み取った一行ごとに呼び出される。
   */
  protected abstract void onErrorLine(String line);

  /**
   * プロセスの標準出力から読み取った一行ごとに呼び出される。
   */
  protected abstract void onOutputLine(String line);

  public static class ConsoleProcessOutput extends ProcessOutputHandler {

    public ConsoleProcessOutput(Process process) {
      super(process);
    }

    @Override
    protected void onErrorLine(String line) {
      System.out.println(line);
    }

    @Override
    protected void onOutputLine(String line) {
      System.err.println(line);
    }
  }

  public static class CapturingProcessOutput extends ProcessOutputHandler {

    /**
     * Both buffers are guarded by the synchronized callbacks while the pumps are still running.
     * The pumps may call back before this constructor's field initializers would run, so each
     * buffer is made by the first line that goes into it.
     */
    private StringBuilder stdoutBuffer;
    private StringBuilder stderrBuffer;

    public CapturingProcessOutput(Process process) {
      super(process);
    }

    @Override
    protected synchronized void onErrorLine(String line) {
      System.out.println(line);
      if (stderrBuffer == null) stderrBuffer = new StringBuilder();
      stderrBuffer.append(line + "\n");
    }

    @Override
    protected synchronized void onOutputLine(String line) {
      if (stdoutBuffer == null) stdoutBuffer = new StringBuilder();
      stdoutBuffer.append(line + "\n");
    }

    public String getOutput() {
      // flush returns once the pump tasks have read all output.
      flush();
      return stdoutBuffer == null ? "" : stdoutBuffer.toString();
    }

    public String getErrorOutput() {
      flush();
      return stderrBuffer == null ? "" : stderrBuffer.toString();
    }
  }
}

package com.cm55.util;

/**
 * イベントディスパッチャーインタフェース。
 */
public interface EventDispatcher {

	/**
	 * リスナーを登録します。
	 * @param listener 登録するリスナー
	 */
	public void addListener(Listener listener);

	/**
	 * 指定イベント型のリスナーを登録します。
	 * @param eventType イベントの型
	 * @param listener 登録するリスナー
	 */
	public void addListener(Class<?> eventType, Object listener);

	/**
	 * 指定イベント型について、リスナーの指定名のメソッドを登録します。
	 * @param eventType イベントの型
	 * @param listener 登録するリスナー
	 * @param methodName メソッド名
	 */
	public void addListener(Class<?> eventType, Object listener, String methodName);

	/**
	 * イベント呼び出し動作を設定します。nullなら呼び出し元のスレッドで直ちに呼び出します。
	 */
	public void handle(Event2 dispatcher);

	/**
	 * 指定イベント型について、リスナーの指定名のメソッドを、リスナーを弱参照で保持して登録します。
	 * @param eventType イベントの型
	 * @param listener 登録するリスナー
	 * @param methodName メソッド名
	 */
	public void addWeakListener(Class<?> eventType, Object listener, String methodName);

	/**
	 * 指定イベント型のリスナーを削除します。
	 * @param eventType イベントの型
	 * @param listener 削除するリスナー
	 */
	public void removeListener(Class<?> eventType, Object listener);

	/**
	 * イベントを通知します。
	 * @param event 通知するイベント
	 */
	public void dispatch(Object event);
}

/*
 * Supplies the numeric flags for channel requests, phone-to-controller operations and setting
 * values. Numbers are reused across groups: 0x01 is CHANNEL_CONCTROL, MC_PHONE_CHANGE_PSW,
 * MC_PHONE_GEARS_PRO and MC_PHONE_DFU_CREAT_PRO alike, so a value only has meaning together with
 * the group it is read in.
 */
package com.dralanix.fl.app.modules.ble.forlib;

public class BLEFlagCode {
	
		//主控请求手机通道
		public static final int CHANNEL_CONCTROL = 0x01;
		public static final int CHANNEL_UPDATE = 0x02;
		public static final int CHANNEL_LOGIN = 0x03;
		
		//手机通知主控开始相应操作
		public static final int MC_PHONE_CHANGE_PSW = 0x01;
		public static final int MC_PHONE_VERIFY_PSW = 0x02;
		/**
		 * Setting operations restart at 0X01, so they overlap the two password operations just
		 * above.
		 */
		public static final int MC_PHONE_GEARS_PRO = 0X01;
		public static final int MC_PHONE_SENSIT_PRO = 0X02;
		public static final int MC_PHONE_LIGHT_PRO = 0X03;
		public static final int MC_PHONE_NEON1_PRO = 0X04;
		public static final int MC_PHONE_NEON2_PRO = 0X05;
		public static final int MC_PHONE_BTMUSIC_PRO = 0X06;
		public static final int MC_PHONE_LOCK_PRO = 0X07;
		public static final int MC_PHONE_CALIBRA_PRO = 0X08;
		public static final int MC_PHONE_AUTOBALANCE_PRO = 0X09;
		
		
		/**
		 * DFU steps are numbered 0x01 to 0x05 as create, seek, write, close and delete.
		 */
		public static final int MC_PHONE_DFU_CREAT_PRO = 0x01;		   
		public static final int MC_PHONE_DFU_SEEK_PRO = 0x02;
		public static final int MC_PHONE_DFU_WRITE_PRO = 0x03;
		public static final int MC_PHONE_DFU_CLOSE_PRO = 0x04;	
        public static final int MC_PHONE_DFU_DEL_PRO = 0x05;
        
    	 //变速
    	public static final int Gear_Low = 0;
    	/**
    	 * Gear and sensitivity levels share one scale: 0 Low, 1 Normal, 2 Height.
    	 */
    	public static final int Gear_Normal = 1;
    	public static final int Gear_Height = 2;
    	
    	//灵敏度
    	public static final int Sensit_Low = 0;
    	public static final int Sensit_Normal = 1;
    	public static final int Sensit_Height = 2;
    	
    	//灯光
    	public static final int Light_Close = 0;
    	public static final int Light_Open = 1;
    	
    	//底部_顶部灯光
    	public static final int BottomLight_Close = 0;
    	public static final int BottomLight_Open = 1;
    	
    	public static final int TopLight_Close = 0;
    	public static final int TopLight_Open = 1;
    	
    	//蓝牙MUSIC
    	public static final int BTMusic_Close = 0;
    	public static final int BTMusic_Open = 1;
    	
    	//开锁_锁车
    	public static final int Lock_Open = 0;
    	public static final int Lock_Close = 1;
    	
    	//校准_自动调平
    	public static final int Calibra_Open = 1;
    	
    	public static final int AutoBalance_Close = 0;
    	public static final int AutoBalance_Open = 1;
}

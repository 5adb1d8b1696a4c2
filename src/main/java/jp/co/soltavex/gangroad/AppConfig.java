/*
 * Holds app-wide static settings: the list of sound resource keys and two mutable static values
 * shared across classes.
 */
package jp.co.soltavex.gangroad;

public class AppConfig {
	/**
	 * The inline comments group these keys into effects, boss, gacha, battle, enhance, evolve,
	 * jingle and music sets.
	 */
	public final static String [] soundKeys 
	= {
		"effect_9000","effect_3000",
		"effect_3100","effect_7000",
		"effect_1000","effect_1300","effect_1100","effect_1200","effect_5000","effect_5100",

  		//BOSS用
  		"boss_1000","boss_1100","boss_1200","boss_1300","boss_1400","boss_1500","boss_1600",
		
  		//ガチャ用
  		"anime_gacha_1100","anime_gacha_1200",
  		
  		//戦闘効果音
  		"battle_1000","battle_1100","battle_1200","battle_1300","battle_1400","battle_1500","battle_1600","battle_1700",
  		
  		//強化
  		"anime_enhance_1000","anime_enhance_1100",
  		
  		//進化
  		"anime_evolve_1000","anime_evolve_1100",
  		
  		"se_1000","se_1100","se_1200",
  		
  		//Jingle 効果音
  		"jingle_divine","jingle_levelup","jingle_loginbonus","jingle_questclear","jingle_trap","jingle_treasurecomplete","jingle_youlose","jingle_youwin",
  		
  		//音楽
  		"music_001","music_002","music_003","music_004","music_005","music_006","music_008",
  		
  		};

	/**
	 * Mutable: it is shown as the default text of the local IP dialog and replaced by whatever
	 * LocalIpInputListener reads.
	 */
	public static String localHost = "169.254.95.69:" + "8080";
	public static long lastUpdate = -1;
	
	public AppConfig(){
		
	}

}

package ai.garvevel.navigation.core.offroute;

/**
 * 区域特定的参数 Profile
 * 
 * 包含不同区域（US、WE、IN）城市与高速道路的差异化参数
 */
public class RegionProfiles {

    // ========== US 城市道路 Profile ==========
    
    public static final RegionProfile US_CITY = new RegionProfile(
        // 阈值参数
        15.0,   // G1: 走向角阈值（平行/分流判定）
        50.0,   // G2: 分流角阈值（夹角大于此值视为分流）
        30.0,   // G3: 对向角阈值（判定 u-turn/对向）
        60.0,   // G4: 近平行角阈值
    
        // 融合参数
        4.0,    // sigma_perp_gps: GPS 横向噪声（米）
        6.0,    // sigma_perp_road: 道路匹配横向噪声（米）
        2.5,    // lambda: λ 前向不对称惩罚系数
        3.0,    // T_cache: 缓存有效期（秒）
    
        // 稳定性参数
        55.0,   // theta1: 角度差阈值（度）
        30.0,   // theta2: 航向差阈值（度）
        40.0,   // headingCap: heading clamp 的上限（度）
        2.0,    // d1: 横向距离阈值（米）
        
        // 机动块参数
        8.3,    // eta_low: 低速阈值（m/s）
        5.0,    // eta_high: 高速阈值（m/s）
        3.0,    // eta: 阈值宽度
        
        // 状态机参数
        40.0,   // Th_on: 开启阈值（度）
        20.0,   // Th_off: 关闭阈值（度）
        2.0,    // hold_ticks: 保持时间（tick数）
        
        // 早期检测参数
        100.0,  // R: 预测检测半径（米）
        
        3.0,
        3.0,
        150.0,
        3.0,
        4.0,
        12.0,
        2.25,
        1.35,
        0.4,
        1.0,
        
        // gate4 参数
        19.4,   // tLowLeft_kph
        22.2,   // tLowRight_kph
        16.7,   // tUp_kph
        18.1    // vBand_kph
    );
    
    // ========== US 高速 Profile ==========
    
    public static final RegionProfile US_HIGHWAY = new RegionProfile(
        // 阈值参数（高速参数）
        30.0,    // G1
        70.0,    // G2
        45.0,    // G3
        90.0,    // G4
    
        // 融合参数（高速参数）
        5.0,    // sigma_perp_gps
        8.0,    // sigma_perp_road
        1.5,    // lambda
        2.0,    // T_cache
    
        // 稳定性
        100.0,  // theta1: 角度差阈值（度）
        30.0,   // theta2: 航向差阈值（度）
        50.0,   // headingCap: heading clamp 的上限（度）
        2.0,    // d1
        
        // 机动块（高速）
        16.7,   // eta_low
        2.0,    // eta_high
        3.0,    // eta
        
        // 状态机（高速）
        90.0,   // Th_on
        30.0,   // Th_off
        1.0,    // hold_ticks
        
        // 早期检测（高速）
        150.0,  // R: 预测检测半径（米）
        
        3.0,
        4.5,
        150.0,
        3.5,
        9.0,
        8.0,
        2.0,
        1.1,
        0.1,
        0.3,
        
        // gate4 高速参数
        19.4,   // tLowLeft_kph
        22.2,   // tLowRight_kph
        16.7,   // tUp_kph
        18.1    // vBand_kph
    );

    // ========== WE 城市道路 Profile ==========
    
    public static final RegionProfile WE_CITY = new RegionProfile(
        // 阈值参数
        25.0,   // G1: 走向角阈值
        45.0,   // G2: 分流角阈值
        50.0,   // G3: 对向角阈值
        90.0,   // G4: 近平行角阈值
    
        // 融合参数
        4.0,    // sigma_perp_gps
        6.0,    // sigma_perp_road
        1.2,    // lambda
        2.0,    // T_cache
    
        // 稳定性
        80.0,   // theta1
        30.0,   // theta2
        35.0,   // headingCap
        1.0,    // d1
        
        // 机动块
        8.3,    // eta_low
        2.0,    // eta_high
        1.5,    // eta
        
        // 状态机
        50.0,   // Th_on
        20.0,   // Th_off
        1.0,    // hold_ticks
        
        // 早期检测
        140.0,  // R
        
        3.0,
        3.0,
        150.0,
        3.0,
        4.0,
        12.0,
        2.0,
        1.35,
        0.1,
        0.3,
        
        // gate4 WE_CITY
        18.1,   // tLowLeft_kph
        20.8,   // tLowRight_kph
        15.3,   // tUp_kph
        16.7    // vBand_kph
    );
    
    // ========== WE 高速 Profile ==========
    
    public static final RegionProfile WE_HIGHWAY = new RegionProfile(
        // 阈值参数
        30.0,    // G1
        60.0,    // G2
        40.0,    // G3
        80.0,    // G4
    
        // 融合参数
        5.0,    // sigma_perp_gps
        7.0,    // sigma_perp_road
        1.2,    // lambda
        2.0,    // T_cache
    
        // 稳定性
        90.0,   // theta1
        30.0,   // theta2
        45.0,   // headingCap
        2.0,    // d1
        
        // 机动块
        16.7,   // eta_low
        2.0,    // eta_high
        3.0,    // eta
        
        // 状态机
        80.0,   // Th_on
        30.0,   // Th_off
        1.0,    // hold_ticks
        
        // 早期检测
        230.0,  // R
        
        3.0,
        4.5,
        150.0,
        3.5,
        8.0,
        8.0,
        2.0,
        1.1,
        0.1,
        0.3,
        
        // gate4 WE_HIGHWAY
        18.1,   // tLowLeft_kph
        20.8,   // tLowRight_kph
        15.3,   // tUp_kph
        16.7    // vBand_kph
    );
    
    // ========== IN 城市 Profile ==========
    
    public static final RegionProfile IN_CITY = new RegionProfile(
        // 阈值参数
        30.0,    // G1（°）
        60.0,    // G2（°）
        70.0,    // G3（°）
        120.0,    // G4（°）
    
        // 融合参数
        4.0,    // sigma_perp_gps
        6.0,    // sigma_perp_road
        1.0,    // lambda
        1.8,    // T_cache
    
        // 稳定性
        90.0,   // theta1: 角度差阈值（度）
        35.0,   // theta2: 航向差阈值（度）
        35.0,   // headingCap: heading clamp 的上限（度）
        1.0,    // d1: 横向距离阈值（米）
        
        // 机动块
        8.3,    // eta_low
        2.0,    // eta_high
        1.5,    // eta: 阈值宽度
        
        // 状态机
        50.0,   // Th_on（°）
        15.0,   // Th_off（°）
        1.0,    // hold_ticks
        
        // 早期检测
        140.0,   // R（米）
        
        2.5,
        3.0,
        150.0,
        2.8,
        4.0,
        14.0,
        2.0,
        1.25,
        0.1,
        0.3,
        
        // gate4 参数
        16.7,   // tLowLeft_kph
        19.4,   // tLowRight_kph
        13.9,   // tUp_kph
        15.3    // vBand_kph
    );
    
    // ========== IN 高速 Profile ==========
    
    public static final RegionProfile IN_HIGHWAY = new RegionProfile(
        // 阈值参数
        35.0,    // G1
        70.0,    // G2
        60.0,    // G3
        100.0,   // G4
    
        // 融合参数
        5.0,    // sigma_perp_gps
        8.0,    // sigma_perp_road
        1.0,    // lambda
        1.8,    // T_cache
    
        // 稳定性
        100.0,   // theta1
        35.0,   // theta2
        45.0,   // headingCap
        1.5,    // d1
        
        // 机动块（高速）
        16.7,   // eta_low
        2.0,    // eta_high
        2.0,    // eta
        
        // 状态机（高速）
        80.0,   // Th_on
        25.0,   // Th_off
        1.0,    // hold_ticks
        
        // 早期检测（高速）
        220.0,  // R
        
        2.5,
        4.0,
        150.0,
        3.2,
        7.0,
        9.0,
        2.0,
        1.1,
        0.1,
        0.3,
        
        // gate4 IN_HIGHWAY
        16.7,   // tLowLeft_kph
        19.4,   // tLowRight_kph
        13.9,   // tUp_kph
        15.3    // vBand_kph
    );
}
